/*
 * Drives one switch row per push topic. bind takes the topic at the row index from PushManager's
 * topic list and sets the switch from its enabled flag. A user toggle writes the new state back
 * into that topic's dictionary. A toggle is refused and the switch reset when notifications are
 * not allowed, where a dialog takes over, or when switching on the distance tag while nearbyState
 * is -1, where a location permission request takes over. Each accepted toggle restarts a
 * two-second delayed refresh on the main handler.
 */
package com.welriria.apis;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.widget.CompoundButton;

import app.core.GeofenceManager;
import app.core.PushManager;
import app.core.ResortApp;

import com.welriria.SNOWKING.R;

import model.ConfigDictionary;
import dialog.AlertBuilder;
import app.dispatch.PromptDialogListener;

// switch row for toggling push tag subscriptions
public final class MessageHolder extends SwitchHolder {
    // guards against re-entrant callback while binding
    public boolean updating;
    public ConfigDictionary item;
    public final PushViewController controller;

    public MessageHolder(PushViewController controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (updating) {
            return;
        }
        if (!PushManager.getInstance().isNotificationsEnabled()) {
            // notifications are not permitted; offer to configure them
            Context context = controller.host;
            AlertBuilder builder =
                    new AlertBuilder(context, R.style.DialogTheme);
            builder.params.iconId = R.drawable.ic_dialog_alert;
            builder.setTitle("Allow Notifications");
            builder.params.message = "To alert you when friends share their locations, or the " +
                    "resort has sent you a message, the app needs your permission to display " +
                    "notifications.";
            builder.params.iconId = R.mipmap.ic_launcher;
            builder.setPositiveButton("Configure…", new AlertClickListener(this, 1));
            builder.setNegativeButton("Not Now", new PromptDialogListener(26));
            controller.host.showDialog(builder.create(), "PushNoteAlert", false, true);
            // The toggle is undone so the row does not show a subscription that was never saved.
            switchView.setChecked(false);
            return;
        }
        if ("basedistance".equals(item.optString("pw_notification_tag_name"))) {
            if (isChecked && GeofenceManager.getInstance().nearbyState == -1) {
                // The user must toggle again after answering the permission request, since the
                // switch is reset here and nothing is stored.
                controller.host.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                switchView.setChecked(false);
                return;
            }
        }
        item.putBoolean(isChecked, "enabled");
        // defer the update to batch multiple rapid toggles
        Handler main = ResortApp.mainHandler;
        // Removing the pending task before posting means a burst of toggles ends in one refresh,
        // two seconds after the last toggle.
        main.removeCallbacks(PushViewController.getRefreshTask(controller));
        main.postDelayed(PushViewController.getRefreshTask(controller), 2000L);
    }

    @Override
    public final void bind(IndexPath ip) {
        PushManager mgr = PushManager.getInstance();
        item = (ConfigDictionary)mgr.topics.get(ip.row);
        titleView.setText(item.optString("display_name"));
        // setChecked fires onCheckedChanged when the state changes; the flag makes that call
        // return at once so binding writes nothing back into the topic.
        updating = true;
        switchView.setChecked(item.getBoolean("enabled"));
        updating = false;
    }
}
