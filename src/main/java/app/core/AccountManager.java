/*
 * Keeps the Firebase sign-in state and a locally stored profile dictionary in step, and drives the
 * account dialogs built on both. The single instance loads the profile saved under "firebaseID"
 * and registers itself as the auth-state listener. Each auth change then copies the user's email,
 * display name and uid into that profile, saves it and broadcasts fireAuthChangedAction. The
 * dialog methods read the same auth and profile to decide what to show. updateProfile sends one
 * change to Firebase or CloudApi through listener objects that report to an ActionCallback, and
 * handleAuthError turns a recent-login failure into a password prompt.
 */
package app.core;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.welriria.SNOWKING.R;

import app.dispatch.BaseMainActivity;
import app.dispatch.CancelListener;
import com.welriria.apis.ProfileDialogFragment;
import model.ConfigDictionary;
import model.DataValue;
import ee.ActionCallback;
import dialog.AlertBuilder;
import androidx.appcompat.app.AlertDialog;
import dialog.AlertParams;

import java.util.HashMap;

/*class manages Firebase Authentication, profile options and display*/
public final class AccountManager implements FirebaseAuth.AuthStateListener
{
	/**
	 * Created on the first getInstance call and reused after that; the constructor is public, so
	 * other instances are possible.
	 */
	public static AccountManager instance = null;

	/**
	 * Set by showVerifyEmailDialog and by setActiveDialog, so other code can reach the dialog that
	 * is currently open.
	 */
	public AlertDialog accountDialog;

	public final FirebaseAuth auth = ResortApp.firebaseAuth;
	/**
	 * The same dictionary object for the manager's whole life; onAuthStateChanged and the
	 * profile-image branch of updateProfile change it in place and then persist it under
	 * "firebaseID".
	 */
	public final ConfigDictionary profile;

	/**
	 * Prefixed with the package name, so the broadcast actions are distinct to this app.
	 */
	public static final String fireAuthChangedAction = ResortApp.packageName + ".fireAuthChanged";
	public static final String profileUpdatedAction = ResortApp.packageName + ".profileUpdated";
	public static final String passwordResetAction = ResortApp.packageName + ".passwordReset";

	/**
	 * SIGNED_IN_OPTIONS is ACCOUNT_OPTIONS without its last entry, so an item index means the same
	 * option in both arrays; index 2 also serves as the delete dialog's title.
	 */
	public static final String[] ACCOUNT_OPTIONS = new String[]{"Account Settings", "Sign Out", "Delete Account"},
								SIGNED_IN_OPTIONS = new String[]{"Account Settings", "Sign Out"};

	static
	{
		/*reading the field makes sure ResortApp is initialized*/
		ColorDrawable drawable = ResortApp.transparentDrawable;
	}

	public static AccountManager getInstance()
	{
		if(instance == null)
		{
			instance = new AccountManager();
		}

		return instance;
	}

	public AccountManager()
	{
		String key = "firebaseID";
		ConfigDictionary dictionary = null;
		try
		{
			// A missing entry gives null, and an empty dictionary is then saved so later reads
			// find one.
			dictionary = (ConfigDictionary) AppPreferences.getStoredXml(key);
			/*creates and stores an empty profile when none is saved*/
			if(dictionary == null)
			{
				dictionary = new ConfigDictionary();
				AppPreferences.putString(key, dictionary.toXml());
			}

			// Registered only after the profile is loaded; if loading throws, the catch skips
			// registration and profile stays null.
			auth.addAuthStateListener(this);

		}
		catch(Exception e)
		{
			ResortApp.showError(e);
		}

		profile = dictionary;
	}

	/**
	 * A null exception does nothing at all. A recent-login failure also opens the reauthentication
	 * dialog when a host activity exists; that dialog's listener holds the same callback.
	 */
	public void handleAuthError(Exception e, ActionCallback callback)
	{
		if(e != null)
		{
			if(e.getClass().equals(FirebaseAuthRecentLoginRequiredException.class))
			{
				if(ResortApp.hostActivity != null)
				{
					View layout = ResortApp.hostActivity.getLayoutInflater().inflate(R.layout.dialog_reauthenticate, null);
					TextView loginInput = layout.findViewById(R.id.password);

					AlertBuilder builder = new AlertBuilder(ResortApp.hostActivity, R.style.DialogTheme)
												.setView(layout)
												.setTitle("Authentication Needed");
					builder.params.message = "Please authenticate " + profile.getString("email_address") + " then try the action again.";

					builder.setPositiveButton("Authenticate", new ReauthClickListener(this, loginInput, callback));
					builder.setNegativeButton("Cancel", new CancelListener(3));
					AlertDialog dialog = builder.create();
					dialog.setOnShowListener(new PasswordPromptListener(this, loginInput));

					ResortApp.hostActivity.showAlertDialog(dialog, "AuthAccountAlert", false, false);
				}
			}

			if(callback != null)
			{
				// toString begins with the class name, so Google and Firebase exceptions other
				// than recent-login are rewrapped as a "Profile Error" that keeps only the
				// message. Other exceptions, and the recent-login one, are passed on unchanged.
				if(!e.toString().startsWith("com.google") || e.getClass().equals(FirebaseAuthRecentLoginRequiredException.class))
				{
					callback.onResult(null, e);
				}
				else
				{
					callback.onResult(null, ConfigUtils.createError("Profile Error", e.getMessage()));
				}
			}
		}
	}

	public void showManageAccount(BaseMainActivity activity, boolean showOptions)
	{
		// Signed-out users and users still awaiting verification get the profile dialog instead of
		// the manage menu.
		if(getUid() == null || needsEmailVerification())
		{
			activity.showDialogFragment(ProfileDialogFragment.newInstance(false), "profileDialog");

			return;
		}

		AlertBuilder builder = new AlertBuilder(activity, R.style.DialogTheme);
		AlertParams params = builder.setTitle("Manage Account").params;
		params.iconId = R.drawable.ic_note;

		// showOptions adds "Delete Account" as a third item.
		String[] options = showOptions  ? ACCOUNT_OPTIONS : SIGNED_IN_OPTIONS;

		ManageClickListener clickListener = new ManageClickListener(this, activity, 0);
		params.items = options;
		params.onItemClick = clickListener;
		AlertDialog dialog = builder.create();
		activity.showAlertDialog(dialog, "ManageProfileAlert", true, false);
	}

	public void showDeleteAccount(BaseMainActivity activity)
	{
		AlertBuilder builder = new AlertBuilder(activity, R.style.DialogTheme);

		builder.setTitle(ACCOUNT_OPTIONS[2]);

		// The message text depends on whether ResortApp.showingSpinner is set when the dialog is
		// built.
		int id = (ResortApp.showingSpinner) ? R.string.profileDeleteLeader : R.string.profileDelete;

		builder.params.message = activity.getString(id);
		builder.params.iconId = R.drawable.ic_dialog_alert;
		builder.setPositiveButton("Delete Account", new AuthDialogListener(this, 2));
		builder.setNegativeButton("Cancel", new CancelListener(3));
		AlertDialog dialog = builder.create();
		activity.showAlertDialog(dialog, "ProfileActionAlert", false, false);
	}

	public void showVerifyEmailDialog()
	{
		AlertBuilder builder = new AlertBuilder(ResortApp.hostActivity, R.style.DialogTheme).setTitle("Complete Account Setup");
		// Needs a signed-in user, or getCurrentUser() is null here; onAuthStateChanged only calls
		// this after needsEmailVerification, which checks for that.
		builder.params.message = "Your email address (" + auth.getCurrentUser().getEmail() + ") must be verified to complete account setup.";
		builder.setNegativeButton("Later", new AuthDialogListener(AccountManager.this, 0));
		builder.setPositiveButton("Send Email", new SendEmailListener(AccountManager.this, 0));
		// Not cancelable, so the user can close it only through one of its two buttons.
		builder.params.cancelable = false;

		accountDialog = builder.create();

		ResortApp.hostActivity.showAlertDialog(accountDialog, "Profile Callback", false, true);
	}

	/**
	 * Handles only the first key present, in the order password, display_name, profile_image,
	 * email_address. For example, a dictionary holding both password and display_name updates only
	 * the password in this call. With none of these keys, the callback gets (null, null) at once.
	 */
	public void updateProfile(ConfigDictionary profile, ActionCallback callback)
	{
		HashMap dict = profile.map;
		if(dict.containsKey("password"))
		{
			String newPass = profile.getString("password");

			auth.getCurrentUser().updatePassword(newPass).addOnCompleteListener(new ProfileChangeListener(this, newPass, profile, callback, 1));
		}
		else if(dict.containsKey("display_name"))
		{
			String displayName = profile.getString("display_name");
			UserProfileChangeRequest changes = new UserProfileChangeRequest.Builder().setDisplayName(displayName).build();

			auth.getCurrentUser().updateProfile(changes).addOnCompleteListener(new ProfileChangeListener(this, displayName, profile, callback, 0));
		}
		else if(dict.containsKey("profile_image"))
		{
			// The image is written to the stored profile and sent through CloudApi, not to
			// Firebase.
			DataValue mediaData = (DataValue) profile.get("profile_image");
			ConfigDictionary stored = this.profile;
			stored.put("profile_image", mediaData);

			AppPreferences.putString("firebaseID", stored.toXml());
			CloudApi.getInstance().updateProfile(stored, new ProfileStepCallback(this, profile, callback, 0));
		}
		else if(dict.containsKey("email_address"))
		{
			String email = profile.getString("email_address");
			// verifyBeforeUpdateEmail has Firebase send a verification mail to the new address;
			// the account email changes only once that link is followed.
			auth.getCurrentUser().verifyBeforeUpdateEmail(email).addOnCompleteListener(new ProfileChangeListener(this, email, profile, callback, 2));
		}
		else
		{
			if(callback != null)
			{
				callback.onResult(null, null);
			}
		}
	}

	/**
	 * Null whenever no user is signed in.
	 */
	public String getUid()
	{
		if(auth.getCurrentUser() != null)
		{
			return auth.getCurrentUser().getUid();
		}

		return null;
	}

	public boolean needsEmailVerification()
	{
		// True only when all four hold: signed in, not verified, verification turned on in the app
		// configuration, and the stored "profile_needs_verification" preference set.
		return auth.getCurrentUser() != null
				&& !auth.getCurrentUser().isEmailVerified()
				&& ResortApp.configuration.getBoolean("verifiesEmailAddress")
				&& AppPreferences.getBooleanPref("profile_needs_verification");
	}

	@Override
	public void onAuthStateChanged(FirebaseAuth firebaseAuth)
	{
		FirebaseUser currentUser = firebaseAuth.getCurrentUser();
		ConfigDictionary dictionary = profile;
		if(currentUser != null)
		{
			// The same profile object that dialogs and ReauthClickListener read the email from, so
			// they see the current user's values.
			dictionary.setString(firebaseAuth.getCurrentUser().getEmail(), "email_address");
			dictionary.setString(firebaseAuth.getCurrentUser().getDisplayName(), "display_name");
			dictionary.setString(firebaseAuth.getCurrentUser().getUid(), "profile_id");

			if(needsEmailVerification())
			{
				showVerifyEmailDialog();
			}
		}
		else
		{
			// Signing out removes only the uid; the email and display name stay in the stored
			// profile.
			dictionary.remove("profile_id");
		}

		// Saved under the key the constructor reads, so the next launch starts with the latest
		// profile.
		AppPreferences.putXml("firebaseID", dictionary);
		ResortApp.broadcastAction(fireAuthChangedAction);
	}

	/** The signed-in Firebase user, or null. */
	public FirebaseUser currentUser()
	{
		return auth.getCurrentUser();
	}

	/** accountDialog, read and written as activeDialog. */
	public AlertDialog getActiveDialog()
	{
		return accountDialog;
	}

	public void setActiveDialog(AlertDialog dialog)
	{
		accountDialog = dialog;
	}
}
