/*
 * Saves the profile dialog. It turns the avatar into PNG bytes and copies email, password and a
 * trimmed name into the fragment's pending fields. It then validates them for create and edit,
 * disables both buttons and branches on displayMode. Mode 2 edits by sending only changed fields,
 * mode 0 creates after a display-name check, and mode 1 signs in through Firebase. Each path
 * reports to a SignupCallback with its own number, from 0 to 3.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.view.View;

import app.core.AccountManager;
import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.FirebaseLoginListener;
import app.core.CloudApi;
import app.core.ResortApp;
import model.ConfigDictionary;
import model.DataValue;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

public final class ProfileSaveClickListener implements View.OnClickListener {
	public final DialogShowListener owner;

	public ProfileSaveClickListener(DialogShowListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		final ProfileDialogFragment profileFragment = (ProfileDialogFragment)owner.dialogFragment;
		final DataValue imageData;

		if (profileFragment.avatarBitmap != null) {
			final Bitmap bitmap = profileFragment.avatarBitmap;
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			final byte[] byteArray = stream.toByteArray();
			imageData = new DataValue(byteArray);
		}
		else {
			// Without a bitmap the image is an empty byte array, which create mode still stores.
			final byte[] byteArray = new byte[]{};
			imageData = new DataValue(byteArray);
		} // bitmap

		profileFragment.pendingEmail = profileFragment.emailField.getText().toString();
		profileFragment.pendingPassword = profileFragment.passwordField.getText().toString();

		// trim leading and trailing Unicode whitespace by code point
		final String nameText = profileFragment.nameField.getText().toString();
		// Trimming walks code points, so a surrogate pair is never split. For example, two spaces,
		// then Ann, then an em space gives Ann.
		int start = 0;
		int end = nameText.length();
		while (start < end) {
			final int codePoint = nameText.codePointAt(start);
			if (!Character.isWhitespace(codePoint))
				break;
			start += Character.charCount(codePoint);
		}
		while (end > start) {
			final int codePoint = Character.codePointBefore(nameText, end);
			if (!Character.isWhitespace(codePoint))
				break;
			end -= Character.charCount(codePoint);
		}
		profileFragment.pendingName = nameText.substring(start, end);

		final ConfigDictionary profile = AccountManager.getInstance().profile;
		if (profileFragment.displayMode == 0 || profileFragment.displayMode == 2) {
			// Create and edit must pass these checks. A failure focuses the field and returns
			// before the buttons are disabled.
			if (!profileFragment.pendingPassword.equals(profileFragment.passwordRepeatField.getText().toString())) {
				profileFragment.passwordRepeatField.requestFocus();
				ResortApp.showWarning("Profile Error", "Mismatched passwords");
				return;
			}
			if (profileFragment.pendingName.length() < 2) {
				profileFragment.nameField.requestFocus();
				ResortApp.showWarning("Profile Error", "Display Name must be at least two characters");
				return;
			}
			
			final CloudApi manager = CloudApi.getInstance();
			final String lowerName = profileFragment.pendingName.toLowerCase();
			// The blocked-word test is a substring match on the lowercased name.
			for (String word: CloudApi.blockedWords) {
				if (lowerName.contains(word)) {
					ResortApp.showWarning("Display Name Unavailable", "Please choose another name.");
					profileFragment.nameField.requestFocus();
					return;
				}
			}
		} // create+edit

		ConfigUtils.setViewEnabled(profileFragment.primaryButton, false);
		ConfigUtils.setViewEnabled(profileFragment.secondaryButton, false);
		switch (profileFragment.displayMode) {
		case 2: {
			profileFragment.profile = new ConfigDictionary();
			// An address that differs from the stored one only in letter case is not sent. Instead
			// it is written to the local profile and saved under firebaseID.
			if (!profileFragment.pendingEmail.isEmpty() && !profileFragment.pendingEmail.equals(profile.getString("email_address"))) {
				if (profileFragment.pendingEmail.equalsIgnoreCase(profile.getString("email_address"))) {
					profile.putString(profileFragment.pendingEmail, "email_address");
					AppPreferences.putString("firebaseID", profile.toXml());
				}
				else
					profileFragment.profile.putString(profileFragment.pendingEmail, "email_address");
			} // email changed
			// Only non-empty values that differ from the stored profile are added, so
			// profileFragment.profile holds just the change set.
			if (!profileFragment.pendingPassword.isEmpty() && !profileFragment.pendingPassword.equals(profile.getString("password")))
				profileFragment.profile.putString(profileFragment.pendingPassword, "password");
			if (!profileFragment.pendingName.isEmpty() && !profileFragment.pendingName.equals(profile.getString("display_name")))
				profileFragment.profile.putString(profileFragment.pendingName, "display_name");
			if (profileFragment.avatarChanged)
				profileFragment.profile.put("profile_image", imageData);

			// An empty change set just closes the dialog. A set without name or email goes
			// straight to updateProfile with callback 1.
			if (profileFragment.profile.map.size() > 0) {
				if (!profileFragment.profile.map.containsKey("display_name") && !profileFragment.profile.map.containsKey("email_address")) {
					AccountManager.getInstance().updateProfile(profileFragment.profile, new SignupCallback(owner, 1));
					break;
				}

				// ask the server whether the new name or address is still free
				final CloudApi manager = CloudApi.getInstance();
				final String displayName = profileFragment.profile.getString("display_name");
				final String email = profileFragment.profile.getString("email_address");
				final SignupCallback callback = new SignupCallback(owner, 0);
				if (displayName == null && email == null) {
					callback.onResult(null, new Exception("Invalid Request"));
					break;
				}
				manager.requestCallback = callback;
				try {
					// Both attributes are sent together, each URL-encoded, with an empty string
					// for the one that is not changing.
					manager.fetchEndpoint("users/check_user_attributes?display_name=" + URLEncoder.encode(displayName == null ? "" : displayName, "UTF-8")
							+ "&email_address=" + URLEncoder.encode(email == null ? "" : email, "UTF-8"));
				} catch (Exception e) {
					// An encoding failure reaches the callback with TRUE and the exception rather
					// than being thrown.
					callback.onResult(Boolean.TRUE, e);
				}
			} else
				profileFragment.dismiss();
			break;
		} // edit
		case 0: {
			// Create mode stores the image bytes in the shared account profile before the name
			// check answers.
			profile.put("profile_image", imageData);
			final CloudApi manager = CloudApi.getInstance();
			final String displayName = profileFragment.pendingName;
			final SignupCallback callback = new SignupCallback(owner, 2);
			if (displayName != null) {
				manager.requestCallback = callback;
				try {
					manager.fetchEndpoint("users/check_display_name?display_name=" + URLEncoder.encode(displayName, "UTF-8"));
				} catch (Exception e) {
					callback.onResult(Boolean.TRUE, e);
				}
				break;
			}
			callback.onResult(null, new Exception("Invalid Display Name"));
			break;
		} // create
		case 1: {
			final AccountManager accountManager = AccountManager.getInstance();
			final String email = profileFragment.pendingEmail;
			final String password = profileFragment.pendingPassword;
			final SignupCallback callback = new SignupCallback(owner, 3);
			// Sign-in passes the credentials to Firebase and lets FirebaseLoginListener route the
			// result to callback 3.
			accountManager.auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new FirebaseLoginListener(accountManager, email, password, callback));
			break;
		} // signin
		} // switch
	}
}
