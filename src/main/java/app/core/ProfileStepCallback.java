package app.core;

import ee.ActionCallback;
import model.ConfigDictionary;

/**
 * One step of AccountManager.updateProfile that the cloud profile took: kind 0 the picture, kind 1
 * the display name. The step's key leaves the changes and the rest are applied; a failure stops
 * there and goes to callback.
 */
public final class ProfileStepCallback implements ActionCallback {
	public final AccountManager owner;
	public final ConfigDictionary changes;
	public final ActionCallback callback;
	public final int kind;

	public ProfileStepCallback(AccountManager owner, ConfigDictionary changes, ActionCallback callback, int kind) {
		this.owner = owner;
		this.changes = changes;
		this.callback = callback;
		this.kind = kind;
	}

	@Override
	public void onResult(Object result, Exception error) {
		if (error != null) {
			if (callback != null) {
				callback.onResult(null, error);
			}
			return;
		}
		changes.remove(kind == 0 ? "profile_image" : "display_name");
		ResortApp.broadcastAction(AccountManager.profileUpdatedAction);
		owner.updateProfile(changes, callback);
	}
}
