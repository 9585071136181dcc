/*
 * Runs one fixed action chosen by taskId and keeps no other state, reading shared static state on
 * ResortApp, LocationTracker, PushManager and AppPreferences instead. Ids 0–3, 6 and 7 hand a
 * broadcast, AR check, toast or dispatch to ResortApp. Id 5 suspends location tracking once the
 * user has produced no on-map fix for longer than the chosen idle limit. Id 8 sends the push
 * notification topic settings to Pushwoosh as tags.
 */
package app.core;

import android.graphics.PointF;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.TagsBundle;
import com.welriria.SNOWKING.R;

import model.ConfigDictionary;

import java.util.ArrayList;

/**
 * Runnable whose whole behaviour is picked by taskId. Each id maps to one fixed action in run(),
 * and any id without a case does nothing.
 */
public final class BackgroundTask implements Runnable {

    /**
     * Set once in the constructor and never changed, so two tasks with the same id do the same
     * thing.
     */
    public final int taskId;

    public BackgroundTask(int taskId) {
        this.taskId = taskId;
    }

    private void clearPending() {}

    @Override
    public void run() {
        switch (this.taskId) {
            case 0:
                ResortApp.broadcastAction(".networkOn");
                return;
            case 1:
                ResortApp.checkArAvailability();
                return;
            case 2:
                ResortApp.showToast(0, "Unable to update cams");
                return;
            case 3:
                ResortApp.showToast(0, "Unable to update contacts");
                return;
            // Idle check: pref_suspend indexes SUSPEND_INTERVALS, so index 4 gives 0 seconds and
            // turns the check off. With index 0 (900 s) and a last fix at t ms, tracking is
            // suspended once now passes t + 900000.
            case 5: {
                LocationTracker tracker = LocationTracker.getInstance();
                long now = System.currentTimeMillis();
                int intervalKey = AppPreferences.getNumericStringPrefIntValue("pref_suspend");
                int suspendSeconds = LocationTracker.SUSPEND_INTERVALS[intervalKey];
                // The 1000L factor makes the product a long, so seconds become milliseconds
                // without int overflow before lastFixTime is added.
                if (suspendSeconds > 0 && now > suspendSeconds * 1000L + tracker.lastFixTime) {
                    PointF lastPoint = tracker.lastPoint;
                    // A zero coordinate on either axis means the last fix fell off the map, so the
                    // off-map text is used instead. Otherwise the idle message is used, e.g. 1800
                    // s gives "You had not moved in 30 min".
                    if (lastPoint != null
                            && lastPoint.x != 0.0f
                            && lastPoint.y != 0.0f) {
                        String message = String.format(
                            "You had not moved in %d min",
                            suspendSeconds / 60);
                        tracker.suspendTracking(message);
                        break;
                    }
                    // Off-map fallback: the resort API's summer flag picks the seasonal wording.
                    int messageRes = ResortApp.resortApi.summer
                        ? R.string.summerOutsideMapArea : R.string.outsideMapArea;
                    tracker.suspendTracking(ResortApp.resources.getString(messageRes));
                }
                break;
            }
            case 6:
                ResortApp.dispatch(PushManager.pushTarget, 1, null);
                return;
            case 7:
                ResortApp.showToast(0, "There Is No Internet Connection");
                return;
            // Builds one Pushwoosh tag per topic setting, with value 1 or 0 taken from its enabled
            // flag.
            case 8: {
                PushManager pushManager = PushManager.getInstance();
                TagsBundle.Builder builder = new TagsBundle.Builder();
                ArrayList settings = pushManager.topics.items;
                int size = settings.size();
                int index = 0;
                while (index < size) {
                    Object item = settings.get(index);
                    index++;
                    ConfigDictionary setting = (ConfigDictionary) item;
                    String tagName = setting.getString("pw_notification_tag_name");
                    int enabled = setting.getBoolean("enabled") ? 1 : 0;
                    // The basedistance topic stores its enabled flag locally as localPushEnabled.
                    // Its tag carries PushManager.baseDistance() instead of 1 or 0.
                    if ("basedistance".equals(tagName)) {
                        AppPreferences.putBoolean("localPushEnabled", enabled != 0);
                        builder.putInt(tagName, PushManager.baseDistance());
                        continue;
                    }
                    builder.putInt(tagName, enabled);
                }
                TagsBundle bundle = builder.build();
                Pushwoosh pushwoosh = pushManager.pushwoosh;
                // Without a Pushwoosh client the bundle is built and then dropped.
                if (pushwoosh != null) {
                    pushwoosh.setTags(bundle, new PushwooshCallback(pushManager, 0));
                }
                return;
            }
        }
    }
}
