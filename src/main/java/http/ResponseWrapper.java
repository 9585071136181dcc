package http;

import android.graphics.BitmapFactory;

import java.io.IOException;

import app.core.ResortApp;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import results.ResultCallback;

/**
 * Hands an OkHttp answer to a ResultCallback on the main thread. Mode 0 reads the body as text,
 * mode 1 decodes it as a Bitmap (null when it is no image).
 */
public final class ResponseWrapper implements Callback {
    public final ResultCallback callback;
    public final int mode;

    public ResponseWrapper(ResultCallback callback, int mode) {
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ResortApp.mainHandler.post(() -> callback.onFailure(e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (Response r = response) {
            if (!r.isSuccessful()) {
                int status = r.code();
                ResortApp.mainHandler.post(() -> callback.onStatusError(status));
                return;
            }
            Object result = mode == 1 ? BitmapFactory.decodeStream(r.body().byteStream()) : r.body().string();
            ResortApp.mainHandler.post(() -> callback.onSuccess(result));
        } catch (IOException e) {
            ResortApp.mainHandler.post(() -> callback.onFailure(e));
        }
    }
}
