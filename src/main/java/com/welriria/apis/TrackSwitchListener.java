/*
 * A switch row that turns location tracking on or off and keeps the switch in step with
 * LocationTracker's mode; ignoreChanges masks the listener while code sets the switch.
 */
package com.welriria.apis;

import android.widget.CompoundButton;

import app.core.LocationTracker;

public final class TrackSwitchListener extends SwitchHolder {
    public boolean ignoreChanges;
    public final TrackViewController controller;

    public TrackSwitchListener(TrackViewController controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!this.ignoreChanges) {
            int onFlag = (LocationTracker.getInstance().trackingMode & 4) != 0 ? 1 : 0;
            // The on state also needs checkNotificationsOnSwitch to agree, and updateTracking gets
            // 4 or 20 only when the state really changes.
            int newFlag = (isChecked && TrackViewController.checkNotificationsOnSwitch(this.controller, this.switchButton)) ? 1 : 0;
            if (onFlag != newFlag) {
                LocationTracker.getInstance().updateTracking(newFlag != 0 ? 4 : 20);
            }
            // The switch is reset to the real mode under ignoreChanges, so a refused change snaps
            // back without re-entering this method.
            this.ignoreChanges = true;
            this.switchButton.setChecked((LocationTracker.getInstance().trackingMode & 4) != 0);
            this.ignoreChanges = false;
        }
    }

    @Override
    public final void bind(IndexPath sectionRow) {
        this.titleView.setText("Tracking");
        this.ignoreChanges = true;
        int on = (LocationTracker.getInstance().trackingMode & 4) != 0 ? 1 : 0;
        this.switchButton.setChecked(on != 0);
        this.ignoreChanges = false;
    }
}
