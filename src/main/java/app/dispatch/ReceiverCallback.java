package app.dispatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.EventsManager;

/**
 * The receiver the data managers register for the app's own broadcasts (.appToForeground,
 * .networkOn, .switchSeason); kind picks the owner and its reaction. Kind 6, EventsManager: a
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
            case 6: {
                EventsManager events = (EventsManager) target;
                if (".switchSeason".equals(intent.getAction())) {
                    events.loadEvents();
                } else {
                    events.refreshIfStale(false);
                }
                break;
            }
        }
    }
}
