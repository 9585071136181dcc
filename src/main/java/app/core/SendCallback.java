package app.core;

import java.io.IOException;

import ee.ActionCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import model.ConfigDictionary;
import model.JsonValue;

/**
 * The answer to one request with a body (POST, PATCH, DELETE) that CloudApi.sendRequest sent.
 * A 2xx answer goes to ActionRunnable (kind 0), which applies it to the cached state; any other
 * status becomes an error through CloudApi.mapResponseError, unless an expired token is being
 * renewed and the request is held for resending. Both run on the main thread.
 */
public final class SendCallback implements Callback {
	public final CloudApi api;
	public final String endPoint;
	public final ActionCallback callback;
	public final String method;
	public final String body;
	/** 1: the request carried the app token, 2: the user token. */
	public final int authMode;

	public SendCallback(CloudApi api, String endPoint, ActionCallback callback, String method, String body, int authMode) {
		this.api = api;
		this.endPoint = endPoint;
		this.callback = callback;
		this.method = method;
		this.body = body;
		this.authMode = authMode;
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		String text = response.body() != null ? response.body().string() : "";
		JsonValue value = ConfigUtils.parseJson(text);
		ConfigDictionary answer = value instanceof ConfigDictionary ? (ConfigDictionary) value : new ConfigDictionary();
		int status = response.code();
		boolean ok = response.isSuccessful();
		api.mainHandler.post(() -> {
			finishLog();
			if (ok) {
				new ActionRunnable(this, endPoint, method, answer, callback, 0).run();
				return;
			}
			Exception error = CloudApi.mapResponseError(api, answer, status, endPoint, body, method, authMode, true);
			if (error != null) {
				report(error);
			}
		});
	}

	@Override
	public void onFailure(Call call, IOException e) {
		api.mainHandler.post(() -> {
			finishLog();
			report(e);
		});
	}

	/** A posted day is sent once at a time; its answer lets the next stored one go. */
	private void finishLog() {
		if (endPoint.endsWith("resort_days")) {
			api.logInFlight = false;
		}
	}

	private void report(Exception error) {
		if (callback != null) {
			callback.onResult(null, error);
		}
		ResortApp.broadcastWithExtras(CloudApi.ACTION_LEADER_ERROR, -1, error);
	}
}
