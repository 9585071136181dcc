package a3;

import android.util.Log;

import app.core.CloudApi;
import app.core.ResortApp;
import ee.ActionCallback;

/**
 * The follow-up step after an action, chosen by kind:
 * 9  profile fields synced at start-up, 24 email synced after sign-in, 11 an e-mail link's account
 *    step done (ProfileUpdateCallback): a failure is logged;
 * 21 user token renewed: the held cloud command is sent again;
 * 23 account deleted: a failure is shown.
 */
public final class CompletionCallback implements ActionCallback {
    public final int kind;

    public CompletionCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onResult(Object result, Exception error) {
        switch (kind) {
            case 21:
                if (error == null) {
                    CloudApi.getInstance().resendPendingCommand();
                }
                break;
            case 23:
                if (error != null) {
                    ResortApp.showError(error);
                }
                break;
            default:
                if (error != null) {
                    Log.w("CompletionCallback", "kind " + kind, error);
                }
                break;
        }
    }
}
