package core;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import app.core.AccountManager;
import app.core.AppPreferences;
import app.core.CloudApi;
import app.dispatch.MultiCallback;
import ee.ActionCallback;
import model.ConfigDictionary;

/**
 * Kind 0: Firebase created the account of a sign-up. The new user gets its display name, the
 * account is stored in the profile, a verification message goes out when the resort asks for one,
 * and otherwise the cloud profile is made at once. The outcome goes to callback through
 * MultiCallback (mode 2), which also announces the new account.
 */
public final class AccountTaskListener implements OnCompleteListener {
	public final AccountManager manager;
	public final String name;
	public final String email;
	public final String password;
	public final ActionCallback callback;
	public final int kind;

	public AccountTaskListener(AccountManager manager, String name, String email, String password, ActionCallback callback, int kind) {
		this.manager = manager;
		this.name = name;
		this.email = email;
		this.password = password;
		this.callback = callback;
		this.kind = kind;
	}

	@Override
	public void onComplete(Task task) {
		FirebaseUser user = manager.auth.getCurrentUser();
		if (!task.isSuccessful() || user == null) {
			manager.handleAuthError(task.getException(), callback);
			return;
		}
		user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
		ConfigDictionary profile = manager.profile;
		profile.putString(email, "email_address");
		profile.remove("password");
		profile.putString(name, "display_name");
		profile.putString(user.getUid(), "profile_id");
		AppPreferences.putXml("firebaseID", profile);
		if (manager.needsEmailVerification()) {
			user.sendEmailVerification();
		} else {
			// a new account has no cloud profile yet: it is made at once (no failed load to announce)
			CloudApi.getInstance().uploadProfile(profile, false);
		}
		new MultiCallback(callback, 2).onResult(null, null);
	}
}
