/*
 * Runnable that reports a stored exception: it passes the exception to the optional callback with
 * a null result, then broadcasts the leader-error action with -1 and the exception as extras. Both
 * kinds run the same steps.
 */
package app.core;

import ee.ActionCallback;

public final class ErrorNotifier implements Runnable {
    public final int kind;
    public final ActionCallback callback;
    public final Exception exception;

    public ErrorNotifier(ActionCallback callback, Exception error, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.exception = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    ActionCallback callback = this.callback;
                    Exception exc = this.exception;
                    // A null callback is skipped, but the broadcast is still sent, so listeners
                    // learn of the error either way.
                    if (callback != null) {
                        callback.onResult(null, exc);
                    }
                    ResortApp.broadcastWithExtras(CloudApi.ACTION_LEADER_ERROR, -1, exc);
                    return;
                }
            default:
                {
                    ActionCallback callback = this.callback;
                    Exception exc = this.exception;
                    if (callback != null) {
                        callback.onResult(null, exc);
                    }
                    ResortApp.broadcastWithExtras(CloudApi.ACTION_LEADER_ERROR, -1, exc);
                    return;
                }
        }
    }
}
