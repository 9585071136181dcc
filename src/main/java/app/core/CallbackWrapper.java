package app.core;

import ee.ActionCallback;
import model.ConfigDictionary;

/**
 * The steps of CloudApi.loadProfile. Kind 1: the user token is ready, so the user's cloud
 * profile (users/ID) is asked for. Kind 2: the profile came back; it becomes the current user.
 * Either way a failure, or the loaded profile, goes on to callback when there is one.
 */
public final class CallbackWrapper implements ActionCallback {
	public final ActionCallback callback;
	public final int kind;

	public CallbackWrapper(ActionCallback callback, int kind) {
		this.callback = callback;
		this.kind = kind;
	}

	@Override
	public void onResult(Object result, Exception error) {
		CloudApi api = CloudApi.getInstance();
		if (error == null && kind == 1) {
			api.requestCallback = new CallbackWrapper(callback, 2);
			api.fetchEndpoint("users/" + api.profileId);
			return;
		}
		if (error == null && result instanceof ConfigDictionary) {
			api.setCurrentUser((ConfigDictionary) result);
		}
		if (callback != null) {
			callback.onResult(result, error);
		}
	}
}
