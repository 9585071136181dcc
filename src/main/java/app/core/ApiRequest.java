package app.core;

import java.io.IOException;

import ee.ActionCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import parcel.ConfigDictionary;
import parcel.JsonValue;

/**
 * The answer to one LeaderManager.sendRequest (POST, PATCH or DELETE with a body). On the main
 * thread, a 2xx answer goes through ActionRunnable kind 0, which updates the cached state; any
 * other answer is turned into an error by LeaderManager.mapResponseError, which may instead hold
 * the command for resending once the token is renewed.
 */
public final class ApiRequest implements Callback {
    public final LeaderManager api;
    public final String endPoint;
    public final ActionCallback callback;
    public final String method;
    public final String body;
    public final int authMode;

    public ApiRequest(LeaderManager api, String endPoint, ActionCallback callback, String method, String body, int authMode) {
        this.api = api;
        this.endPoint = endPoint;
        this.callback = callback;
        this.method = method;
        this.body = body;
        this.authMode = authMode;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ResortApp.mainHandler.post(() -> {
            if (callback != null) {
                callback.onComplete(null, e);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        int status = response.code();
        String text;
        try (Response r = response) {
            text = r.body() != null ? r.body().string() : "";
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        JsonValue parsed = ConfigUtils.parseJson(text);
        ConfigDictionary json = parsed instanceof ConfigDictionary ? (ConfigDictionary) parsed : new ConfigDictionary();
        ResortApp.mainHandler.post(() -> {
            if (status >= 200 && status < 300) {
                new ActionRunnable(this, endPoint, method, json, callback, 0).run();
                return;
            }
            Exception error = LeaderManager.mapResponseError(api, json, status, endPoint, body, method, authMode, true);
            if (error != null && callback != null) {
                callback.onComplete(null, error);
            }
        });
    }
}
