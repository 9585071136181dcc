package core;

import com.google.android.gms.tasks.OnSuccessListener;

import app.core.AccountManager;
import app.core.ResortApp;
import ee.ActionCallback;

/**
 * An account link's code was accepted (kind 1: the password-reset dialog; kind 2: a link applied
 * at once). The account is copied into the profile again, the user is told, and the callback hears
 * of it.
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
        } else if ("verifyAndChangeEmail".equals(mode)) {
            ResortApp.showWarning("Email Address Changed", "Your new email address has been verified.");
        } else {
            ResortApp.showWarning("Email Address Verified", "Your email address has been verified.");
        }
        if (callback != null) {
            callback.onComplete(null, null);
        }
    }
}
