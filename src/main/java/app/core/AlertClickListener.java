package app.core;

import android.content.DialogInterface;

/**
 * Button of the tracking alert (ResortApp.showTrackingAlert): kind 0 is the positive and 1 the
 * negative button. A button with an action (LocationTracker.RESTORE_GPS_ACTION or
 * STOP_LOGGING_ACTION) broadcasts it, as the notification's buttons do; one without only closes.
 */
public final class AlertClickListener implements DialogInterface.OnClickListener {

    public final String action;
    public final int kind;

    public AlertClickListener(String action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action != null) {
            ResortApp.broadcastAction(action);
        }
    }
}
