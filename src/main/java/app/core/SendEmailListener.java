package app.core;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.SNOWKING.R;

import app.dispatch.MultiCallback;
import dialog.AlertBuilder;

/**
 * Buttons of the e-mail verification dialogs. Kind 0 ("Send Email") sends the verification
 * message to the signed-in user and, once it went out, shows where to look for it (MultiCallback
 * shows response.message). Kind 2 ("OK") closes the account dialog. Any kind lets go of
 * accountDialog.
 */
public final class SendEmailListener implements DialogInterface.OnClickListener, OnCompleteListener {
	public final AccountManager owner;
	public final int kind;
	public final Notice response = new Notice();

	/** The dialog shown once the e-mail is sent. */
	public static final class Notice {
		public AlertDialog message;
	}

	public SendEmailListener(AccountManager owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.accountDialog = null;
		if (kind != 0 || owner.auth.getCurrentUser() == null) {
			return;
		}
		AlertBuilder builder = new AlertBuilder(ResortApp.hostActivity, R.style.DialogTheme).setTitle("Verification Email Sent");
		builder.params.message = "Open the link in the message sent to " + owner.auth.getCurrentUser().getEmail()
				+ " on this device to complete account setup.";
		builder.setPositiveButton("OK", null);
		response.message = builder.create();
		AppPreferences.putBoolean("profile_needs_verification", true);
		owner.auth.getCurrentUser().sendEmailVerification().addOnCompleteListener(this);
	}

	@Override
	public void onComplete(Task task) {
		new MultiCallback(this, 3).onResult(null, task.isSuccessful() ? null : task.getException());
	}
}
