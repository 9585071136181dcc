package core;

import com.google.android.gms.tasks.OnFailureListener;

import ee.ActionCallback;

/** An account link's code was refused (kind 1: the password-reset dialog; kind 2: a link applied at once): the callback gets the error. */
public final class ActionCodeFailureListener implements OnFailureListener {
    public final ActionCallback callback;
    public final int kind;

    public ActionCodeFailureListener(ActionCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onFailure(Exception e) {
        if (callback != null) {
            callback.onResult(null, e);
        }
    }
}
