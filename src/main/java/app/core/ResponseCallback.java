package app.core;

import ee.ActionCallback;
import model.ConfigDictionary;
import results.ResultCallback;

/**
 * The answer to a request whose outcome goes to target. Kind 0 is the app token from /auth
 * (ResortApp.authenticate): {"token", "expiration"} is stored as appAuthToken and
 * appAuthTokenDate, and target, the caller's ActionCallback (or null), hears of success or failure.
 * Every outcome clears ResortApp.authCall, so the next authenticate starts a new request.
 */
public final class ResponseCallback extends ResultCallback {
    public final Object target;
    public final int kind;

    public ResponseCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    private void finish(Exception error) {
        ResortApp.authCall = null;
        if (target != null) {
            ((ActionCallback) target).onResult(null, error);
        }
    }

    @Override
    public void onStatusError(int status) {
        finish(ConfigUtils.makeError("Authentication error", "Unable to authorize the app"));
    }

    @Override
    public void onFailure(Exception e) {
        finish(e);
    }

    @Override
    public void onSuccess(Object result) {
        try {
            ConfigDictionary response = (ConfigDictionary) ConfigUtils.parseJson((String) result);
            AppPreferences.putString("appAuthToken", response.getString("token"));
            AppPreferences.putString("appAuthTokenDate", response.getString("expiration"));
        } catch (Exception e) {
            finish(e);
            return;
        }
        finish(null);
    }
}
