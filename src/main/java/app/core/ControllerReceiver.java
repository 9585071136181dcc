package app.core;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appcheck.AppCheckToken;

import ee.ActionCallback;

/**
 * Completion of a Firebase task on behalf of an account. Kind 0: the App Check token for
 * CloudApi.refreshAuthToken, which then asks the cloud API for the user token of id. Kind 1:
 * the Firebase user id was deleted, so its cloud profile is deleted too.
 */
public final class ControllerReceiver implements OnCompleteListener {
	public final Object owner;
	public final String id;
	public final ActionCallback callback;
	public final int kind;

	public ControllerReceiver(Object owner, String id, ActionCallback callback, int kind) {
		this.owner = owner;
		this.id = id;
		this.callback = callback;
		this.kind = kind;
	}

	@Override
	public void onComplete(Task task) {
		if (kind == 0) {
			if (task.isSuccessful()) {
				((CloudApi) owner).requestAuth(id, ((AppCheckToken) task.getResult()).getToken(), callback);
			} else if (callback != null) {
				callback.onResult(null, task.getException());
			}
			return;
		}
		AccountManager account = (AccountManager) owner;
		if (task.isSuccessful()) {
			CloudApi api = CloudApi.getInstance();
			if (id != null && id.equals(api.userExternalId)) {
				api.pendingCallback = callback;
				api.sendRequest(null, "users/" + id, "DELETE");
			} else if (callback != null) {
				callback.onResult(null, null);
			}
			ResortApp.broadcastAction(AccountManager.profileUpdatedAction);
		} else {
			account.handleAuthError(task.getException(), callback);
		}
	}
}
