package core;

import com.google.android.gms.tasks.OnSuccessListener;

import a3.CompletionCallback;
import app.core.AccountManager;
import app.core.ProfileUpdateCallback;
import app.core.ResortApp;
import ee.ActionCallback;

/**
 * An account link's code was accepted (kind 1: the password-reset dialog; kind 2: a link applied
 * at once). The account is copied into the profile again and the user is told: a verified
 * address finishes the account's setup (ProfileUpdateCallback kind 1 makes its cloud profile), a
 * verified new address finishes its change (kind 0). The callback hears of it.
 */
public final class ActionCodeSuccessListener implements OnSuccessListener<Object> {
    public final AccountManager manager;
    public final String mode;
    public final ActionCallback callback;
    public final int kind;

    public ActionCodeSuccessListener(AccountManager manager, String mode, ActionCallback callback, int kind) {
        this.manager = manager;
        this.mode = mode;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        manager.onAuthStateChanged(manager.auth);
        if ("resetPassword".equals(mode)) {
            ResortApp.showWarning("Password Reset", "Sign in with your new password.");
        } else {
            new ProfileUpdateCallback(new CompletionCallback(11), "verifyEmail".equals(mode) ? 1 : 0).onResult(null, null);
        }
        if (callback != null) {
            callback.onResult(null, null);
        }
    }
}
