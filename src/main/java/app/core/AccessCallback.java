/*
 * Routes an HTTP request's outcome by kind. For kind 0, a successful body goes to
 * ResortApp.loadConfiguration, and ResortApp.configCall is cleared after success, failure or error
 * status. For other kinds, only error statuses are logged.
 */
package app.core;

import android.util.Log;

import results.ResultCallback;

/** Request callback: kind 0 loads the remote configuration, other kinds log HTTP errors. */
public final class AccessCallback extends ResultCallback {

	public final int kind;

	public AccessCallback(int kind) {
		super();
		this.kind = kind;
	}

	private void handleException(Exception e) {
	}

	@Override
	public final void onStatusError(int status) {
		switch (kind) {
		case 0:
			ResortApp.configCall = null;
			break;
		default:
			Log.e("AccessViewController", String.format("HTTP error: status %d", Integer.valueOf(status)));
			break;
		}
	}

	@Override
	public final void onFailure(Exception e) {
		switch (kind) {
		case 0:
			ResortApp.configCall = null;
			break;
		}
	}

	@Override
	public void onSuccess(Object result) {
		switch (kind) {
		case 0:
			// Clearing configCall happens only after the configuration has loaded.
			ResortApp.loadConfiguration((String) result);
			ResortApp.configCall = null;
			break;
		}
	}
}
