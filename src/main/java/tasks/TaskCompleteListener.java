package tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.core.AccountManager;
import app.core.ResortApp;

/**
 * Kind 8: Firebase sent (or failed to send) the password-reset message to email. Success tells
 * the user and lets the profile dialog refresh (passwordResetAction).
 */
public final class TaskCompleteListener implements OnCompleteListener {
	public final AccountManager owner;
	public final String email;
	public final int kind;
	public final boolean quiet;

	public TaskCompleteListener(AccountManager owner, String email, int kind, boolean quiet) {
		this.owner = owner;
		this.email = email;
		this.kind = kind;
		this.quiet = quiet;
	}

	@Override
	public void onComplete(Task task) {
		if (task.isSuccessful()) {
			if (!quiet) {
				ResortApp.showWarning("Password Reset", "A message to reset your password was sent to " + email + ".");
			}
			ResortApp.broadcastAction(AccountManager.passwordResetAction);
		} else {
			ResortApp.showError(task.getException());
		}
	}
}
