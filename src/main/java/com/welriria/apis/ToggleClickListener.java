/*
 * Handles clicks on the map screen's display switches. Kinds 0 to 2 copy the switch state into the
 * controller's groomed, closed or lifts flag, persist it and redraw the map. Any other kind
 * persists the track-speed option and re-renders the day's track bitmap before redrawing. Every
 * branch casts the clicked view, so it must be a SwitchCompat.
 */
package com.welriria.apis;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import app.core.AppPreferences;
import app.core.TrackLogManager;

public final class ToggleClickListener implements View.OnClickListener {
    public final int kind;
    public final MapScrollViewController controller;

    public ToggleClickListener(final MapScrollViewController controller, final int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                boolean bool = ((SwitchCompat)v).isChecked();
                MapScrollViewController.setShowGroomed(this.controller, bool);
                // The stored value is read back through the getter after the setter runs, so the
                // preference holds whatever the controller keeps.
                AppPreferences.putBoolean("showGroomed", MapScrollViewController.getShowGroomed(this.controller));
                this.controller.mapView.invalidate();
                return;
            case 1:
                bool = ((SwitchCompat)v).isChecked();
                MapScrollViewController.setShowClosed(this.controller, bool);
                AppPreferences.putBoolean("showClosed", MapScrollViewController.getShowClosed(this.controller));
                this.controller.mapView.invalidate();
                return;
            case 2:
                bool = ((SwitchCompat)v).isChecked();
                MapScrollViewController.setShowLifts(this.controller, bool);
                // The lifts flag is stored under the "showClosedLifts" key.
                AppPreferences.putBoolean("showClosedLifts", MapScrollViewController.getShowLifts(this.controller));
                this.controller.mapView.invalidate();
                return;
            default:
                // The preference is written before rendering. The bitmap is rebuilt for the
                // current mapIndex with the matching logPaths entry, so mapIndex must lie within
                // that array.
                AppPreferences.putBoolean("showTrackSpeed", ((SwitchCompat)v).isChecked());
                this.controller.trackBitmap = TrackLogManager.INSTANCE.renderLogImage(MapScrollViewController.getDayLog(this.controller), this.controller.mapIndex, this.controller.logPaths[this.controller.mapIndex]);
                this.controller.mapView.invalidate();
                return;
        }
    }
}
