/*
 * Saves the chosen battery-saver mode on the LocationTracker when the dialog button is pressed,
 * then opens the system battery-saver settings screen through ResortApp.hostActivity, which must
 * be set when this is clicked.
 */
package app.core;

import android.content.DialogInterface;
import android.content.Intent;

public final class BatterySaverListener implements DialogInterface.OnClickListener {

    public final LocationTracker tracker;
    public final int mode;

    public BatterySaverListener(LocationTracker tracker, int mode) {
        this.tracker = tracker;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        // Stored before the settings screen opens, so the tracker already holds the choice when
        // the user returns.
        tracker.batterySaverMode = mode;
        Intent intent = new Intent("android.settings.BATTERY_SAVER_SETTINGS");

        ResortApp.hostActivity.startActivity(intent);
    }
}
