/*
 * Confirms the signed-in user's identity from the password typed into the reauthentication dialog
 * that AccountManager.handleAuthError builds. The email comes from the stored profile and the
 * password from the dialog field. Firebase's reauthenticate result goes to an AuthCompleteListener
 * of kind 2, which passes a failure to the callback, or shows it when there is no callback, and
 * reports nothing on success.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuthException;

import ee.ActionCallback;

public final class ReauthClickListener implements DialogInterface.OnClickListener {
    public final AccountManager owner;
    public final TextView passwordField;
    public final ActionCallback callback;

    public ReauthClickListener(AccountManager owner, TextView passwordField, ActionCallback callback) {
        this.owner = owner;
        this.passwordField = passwordField;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        AccountManager manager = this.owner;
        String password = passwordField.getText().toString();
        String email = manager.profile.getString("email_address");
        // Firebase makes no credential of an empty password (it throws): that is reported as the
        // wrong password it is, as a failed reauthentication.
        if (password.isEmpty()) {
            // Tasks.forException builds an already-failed task, so the empty password reaches the
            // callback through the same AuthCompleteListener path as a password Firebase rejected.
            new AuthCompleteListener(callback, 2).onComplete(Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")));
            return;
        }
        AuthCredential credential = EmailAuthProvider.getCredential(email, password);

        // Needs a signed-in user; getCurrentUser() is null otherwise.
        manager.auth.getCurrentUser().reauthenticate(credential).addOnCompleteListener(new AuthCompleteListener(callback, 2));
    }
}
