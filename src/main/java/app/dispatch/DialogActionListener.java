package app.dispatch;

import android.content.DialogInterface;

import java.util.Date;

import app.core.AccountManager;
import app.core.AppPreferences;
import app.core.LocationTracker;

/**
 * The buttons of BaseMainActivity's prompts. Kind 0 ("Sign In" / "Sign Up") opens the account
 * dialog; kind 1 ("Start Tracking") starts tracking; kind 2 ("Not Now") keeps the tracking
 * suggestion away for the rest of the day.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final BaseMainActivity activity;
    public final int kind;

    public DialogActionListener(BaseMainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                AccountManager.getInstance().showManageAccount(activity, false);
                break;
            case 1:
                LocationTracker.getInstance().updateTracking(4);
                break;
            case 2:
                AppPreferences.putDate("runTrackCheck", new Date());
                break;
        }
    }
}
