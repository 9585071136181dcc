package app.core;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appcheck.AppCheckToken;

import ee.ActionCallback;

/**
 * Kind 0: the App Check token that ResortApp.refreshAuthToken asked for signs the request for the
 * app token (ResortApp.authenticate). Without a token the callback, if any, gets the error.
 */
public final class AuthCompletionListener implements OnCompleteListener<AppCheckToken> {
    public final ActionCallback callback;
    public final int kind;

    public AuthCompletionListener(ActionCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onComplete(Task<AppCheckToken> task) {
        if (task.isSuccessful()) {
            ResortApp.authenticate(task.getResult().getToken(), callback);
        } else if (callback != null) {
            callback.onResult(null, task.getException());
        }
    }
}
