package net;

import java.io.IOException;

import app.core.ConfigUtils;
import app.core.DispatchTask2;
import app.core.CloudApi;
import app.core.ResortApp;
import app.core.RequestErrorTask;
import ee.ActionCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import model.ConfigDictionary;
import model.JsonValue;

/**
 * The answer to one GET of the cloud API that CloudApi.fetchEndpoint sent. A 2xx answer goes
 * to DispatchTask2 (kind 0), which stores it by its path; any other status goes to
 * RequestErrorTask, which maps the server's error (renewing an expired token and holding the
 * request for resending). Both run on the main thread.
 */
public final class RequestContext implements Callback {
	public CloudApi api;
	public ActionCallback callback;
	public String endPoint;
	/** 1: the request carried the app token, 2: the user token. */
	public int authMode;

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		String text = response.body() != null ? response.body().string() : "";
		JsonValue value = ConfigUtils.parseJson(text);
		ConfigDictionary body = value instanceof ConfigDictionary ? (ConfigDictionary) value : null;
		if (response.isSuccessful() && body != null) {
			api.mainHandler.post(new DispatchTask2(this, endPoint, body, callback, 0));
		} else {
			api.mainHandler.post(new RequestErrorTask(this, body, response, endPoint, authMode, callback));
		}
	}

	@Override
	public void onFailure(Call call, IOException e) {
		api.mainHandler.post(() -> {
			if (callback != null) {
				callback.onResult(null, e);
			}
			ResortApp.broadcastWithExtras(CloudApi.ACTION_LEADER_ERROR, -1, e);
		});
	}
}
