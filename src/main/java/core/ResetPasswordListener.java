/*
 * Reads the password field only when the button is tapped and sends its text with oobCode to
 * Firebase's confirmPasswordReset; on success ActionCodeSuccessListener re-reads the account and
 * tells the user to sign in with the new password, and on failure ActionCodeFailureListener passes
 * the error to callback, both with kind 1.
 */
package core;

import android.content.DialogInterface;
import android.widget.EditText;

import app.core.AccountManager;
import ee.ActionCallback;

/** The Reset button of a password-reset link's dialog: sets the typed password with the link's code. */
public final class ResetPasswordListener implements DialogInterface.OnClickListener {
    public final AccountManager manager;
    public final EditText password;
    public final String oobCode;
    public final ActionCallback callback;

    public ResetPasswordListener(AccountManager manager, EditText password, String oobCode, ActionCallback callback) {
        this.manager = manager;
        this.password = password;
        this.oobCode = oobCode;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        manager.auth.confirmPasswordReset(oobCode, password.getText().toString())
                .addOnSuccessListener(new ActionCodeSuccessListener(manager, "resetPassword", callback, 1))
                .addOnFailureListener(new ActionCodeFailureListener(callback, 1));
    }
}
