package app.dispatch;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.core.ResortApp;

/**
 * Kind 0: the Play Store's answer to BaseMainActivity.checkForAppUpdate. An available update is
 * installed through the Play Store's update flow (request code 151); a check the user asked for
 * says so when there is none.
 */
public final class UpdateInfoListener implements OnSuccessListener<AppUpdateInfo> {
    public final int kind;
    public final BaseMainActivity activity;
    public final boolean manualCheck;

    public UpdateInfoListener(int kind, BaseMainActivity activity, boolean manualCheck) {
        this.kind = kind;
        this.activity = activity;
        this.manualCheck = manualCheck;
    }

    @Override
    public void onSuccess(AppUpdateInfo info) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                AppUpdateManagerFactory.create(activity).startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, 151);
            } catch (IntentSender.SendIntentException e) {
                Log.e("AppUpdate", "Unable to start the update", e);
            }
        } else if (manualCheck) {
            ResortApp.showWarning("No Update Available", "This is the latest version of " + ResortApp.appName + ".");
        }
    }
}
