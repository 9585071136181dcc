/*
 * Finishes an email/password sign-in in two passes. onComplete receives the Firebase auth Task
 * and, on success with no email verification pending, asks CloudApi for the user's profile,
 * handing it a new listener that carries the same email, password and caller callback. That
 * listener's onResult copies identity fields into the shared account profile, persists and
 * broadcasts it, and syncs the email to the server. The profile fields are written only when the
 * load succeeds; on failure the user is signed out. Every path ends by reporting to the caller's
 * SignupCallback exactly once.
 */
package app.core;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import a3.CompletionCallback;
import model.ConfigDictionary;
import com.welriria.apis.SignupCallback;
import ee.ActionCallback;

public final class FirebaseLoginListener implements OnCompleteListener, ActionCallback
{
    public final AccountManager account;
    public final String email;
    public final String password;
    public final SignupCallback listener;

    public FirebaseLoginListener(AccountManager account, String email, String password, SignupCallback listener)
    {
        this.account = account;
        this.email = email;
        this.password = password;
        this.listener = listener;
    }

    //Called when returning from loading profile data
    @Override
    public void onResult(Object input, Exception error)
    {
        FirebaseAuth firebase = account.auth;
        ConfigDictionary profile = account.profile;

        if (error == null)
        {
            profile.setValue(email, "email_address");
            // The password is dropped so it is never persisted with the profile XML below.
            profile.remove("password");

            // Precondition: a Firebase user must still be signed in, because getCurrentUser() is
            // dereferenced without a null check.
            profile.setValue(firebase.getCurrentUser().getDisplayName(), "display_name");

            profile.setValue(firebase.getCurrentUser().getUid(), "profile_id");
            // Saved before the broadcast so the stored copy already matches when receivers are
            // notified.
            AppPreferences.putString("firebaseID", profile.toXml());

            ResortApp.broadcastAction(AccountManager.profileUpdatedAction);
            ResortApp.logEvent(null, FirebaseAnalytics.Event.LOGIN);

            //Update user info in database if needed
            if (!email.equalsIgnoreCase(CloudApi.getInstance().currentUserInfo.getString("email_address")))
            {
                ConfigDictionary changes = new ConfigDictionary();
                changes.setValue(email, "email_address");
                CloudApi.getInstance().updateProfile(changes, new CompletionCallback(24));
            }
        }
        else
        {
            // Signs out so a failed profile load does not leave an authenticated session without
            // profile data.
            firebase.signOut();
        }

        // Reached on both branches: error is null on success, or the load's exception.
        listener.onResult(null, error);
    }

    /* Firebase authentication callback */
    @Override
    public void onComplete(Task task)
    {
        if (task.isSuccessful())
        {
            if (!account.needsEmailVerification())
            {
                // The profile callback is a fresh instance carrying the same credentials and
                // caller callback, so its onResult completes this flow.
                CloudApi.getInstance().loadProfile(account.auth.getCurrentUser().getUid(), new FirebaseLoginListener(this.account, email, password, listener));
            }
            else
            {
                // Both arguments null reports success without loading the profile; the caller must
                // check verification state itself.
                listener.onResult(null, null);
            }
        }
        else
        {
            // Auth failures are delegated, and the caller's callback goes along so AccountManager
            // can report to it.
            account.handleAuthError(task.getException(), listener);
        }
    }
}
