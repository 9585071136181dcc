/*
 * Once the password prompt is shown, its positive button stays enabled only while the password
 * field holds text.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/** The password prompt before a sensitive account change: "Authenticate" waits for a password. */
public final class PasswordPromptListener implements DialogInterface.OnShowListener {
	public final AccountManager owner;
	public final TextView passwordField;

	public PasswordPromptListener(AccountManager owner, TextView passwordField) {
		this.owner = owner;
		this.passwordField = passwordField;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// An AlertDialog's buttons exist only after it is shown, which is why this is done from
		// OnShowListener.
		Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		// This sets the starting state, and ValidationWatcher then follows every later edit of the
		// field.
		ConfigUtils.setButtonEnabled(button, passwordField.getText().length() > 0);
		passwordField.addTextChangedListener(new ValidationWatcher(button, passwordField));
	}
}
