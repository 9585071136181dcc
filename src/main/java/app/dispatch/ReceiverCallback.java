package app.dispatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.ConditionsManager;
import app.core.EventsManager;
import app.core.LocationTracker;
import app.core.NoticeManager;

/**
 * The receiver the data managers register for the app's own broadcasts (.appToForeground,
 * .networkOn, .switchSeason), the activity's (kind 0) and the tracker's (kind 9); kind picks the owner and its reaction. Kind 6, EventsManager: a
 * season switch reloads the events configuration, anything else refreshes a stale feed.
 */
public final class ReceiverCallback extends BroadcastReceiver {
    public final Object target;
    public final int kind;

    public ReceiverCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                // The activity's receiver: the Resume, Stop and Start buttons of the tracking
                // notification and alert go to the tracker.
                String action = intent.getAction();
                if (LocationTracker.RESTORE_GPS_ACTION.equals(action) || LocationTracker.STOP_LOGGING_ACTION.equals(action)
                        || LocationTracker.START_LOGGING_ACTION.equals(action)) {
                    LocationTracker.getInstance().onReceive(intent);
                }
                break;
            }
            case 3: {
                // ConditionsManager: a season switch reloads its configuration, the foreground a
                // stale report; new lift or trail status reruns the summary that reads their counts.
                ConditionsManager conditions = (ConditionsManager) target;
                if (".switchSeason".equals(intent.getAction())) {
                    conditions.loadConditions();
                } else if (".appToForeground".equals(intent.getAction())) {
                    conditions.refresh(false);
                } else if (!conditions.refreshing) {
                    conditions.pendingRequests++;
                    conditions.finishPending();
                }
                break;
            }
            case 6: {
                EventsManager events = (EventsManager) target;
                if (".switchSeason".equals(intent.getAction())) {
                    events.loadEvents();
                } else {
                    events.refreshIfStale(false);
                }
                break;
            }
            case 9:
                // LocationTracker's own receiver: battery level and battery saver.
                ((LocationTracker) target).onReceive(intent);
                break;
            case 10:
                // NoticeManager: the foreground or a network that is back asks for the notices again.
                ((NoticeManager) target).fetchNotices();
                break;
        }
    }
}
