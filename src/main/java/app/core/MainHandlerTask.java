package app.core;

import androidx.fragment.app.Fragment;

import com.welriria.SNOWKING.R;

import java.io.Serializable;

import app.dispatch.BaseMainActivity;
import app.ui.BarsListener;

/**
 * The app's small main-thread tasks, picked by kind:
 * 2 the check after the host resumes, 3 the bars' auto-hide, 5 the cams-changed broadcast, 7 the
 * next poll of the followed users' locations, 8 the push tags read back after they are sent (the
 * topics' switches follow them), 10 a Strava error broadcast.
 */
public final class MainHandlerTask implements Runnable {
    public final Object target;
    public final int kind;

    public MainHandlerTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                // The Play update check runs again once the date it stored has passed.
                BaseMainActivity host = (BaseMainActivity) target;
                if (!ConfigUtils.isDateValid(null, AppPreferences.getDate("versionCheckDate"))) {
                    host.checkForAppUpdate(false);
                }
                break;
            }
            case 3: {
                BaseMainActivity host = (BaseMainActivity) target;
                host.barController.hide();
                Fragment fragment = host.fragmentManager.findFragmentById(R.id.fragmentContainer);
                if (fragment instanceof BarsListener) {
                    ((BarsListener) fragment).showBars(false);
                }
                break;
            }
            case 5:
                WebcamRepository.getInstance().useFeedCams();
                ResortApp.broadcastAction(WebcamRepository.camsUpdatedAction);
                break;
            case 7: {
                CloudApi manager = (CloudApi) target;
                if (manager.selectedGroup != null && manager.mapController != null) {
                    manager.fetchEndpoint("resorts/" + ResortApp.resortApi.getResortId() + "/user_groups/"
                            + manager.selectedGroup.getString("group_id") + "/locations");
                }
                break;
            }
            case 8:
                ((PushManager) target).pushwoosh.getTags(new PushwooshCallback((PushManager) target, 2));
                break;
            case 10:
                ResortApp.broadcastWithExtras(StravaUploader.stravaErrorAction, -1, (Serializable) target);
                break;
        }
    }
}
