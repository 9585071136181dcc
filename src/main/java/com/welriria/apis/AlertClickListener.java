/*
 * Dialog button handler shared by several alerts, where kind picks both the action and the type
 * that target is cast to. Kind 0 opens the map controller's current location as a maps search URL.
 * Kinds 1 and 2 send the user to notification settings or ask for the notification permission.
 * Kind 3 deletes or leaves a group, kind 4 handles the avatar menu, and any other kind turns a
 * SwitchCompat on.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.widget.SwitchCompat;

import app.core.CloudApi;
import app.core.LocationTracker;
import app.core.ResortApp;
import model.ConfigDictionary;

public final class AlertClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Must be the type that kind expects, or onClick fails with ClassCastException.
     */
    public final Object target;

    public AlertClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                // Any exception in this block, for example when no activity can handle the intent,
                // is caught and ends in a toast.
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    Location currentLocation = MapScrollViewController.getCurrentLocation((MapScrollViewController) target);
                    double latitude = currentLocation.getLatitude();
                    // %6f prints six decimals, so a latitude of 46.5 becomes "46.500000".
                    intent.setData(Uri.parse(String.format("https://www.google.com/maps/search/?api=1&query=%6f,%6f", latitude, currentLocation.getLongitude())));
                    ((MapScrollViewController) target).host.startActivity(intent);
                    return;
                } catch (Exception unused) {
                    ResortApp.showToast(0, "Unable to Open URL");
                    return;
                }
            case 1:
                // before Android 13 notifications are enabled in the system settings
                if (Build.VERSION.SDK_INT < 33) {
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    settingsIntent.putExtra("android.provider.extra.APP_PACKAGE", ((MessageHolder) target).controller.host.getPackageName());
                    ((MessageHolder) target).controller.startActivity(settingsIntent);
                    return;
                }
                ((MessageHolder) target).controller.host.requestPermission("android.permission.POST_NOTIFICATIONS");
                return;
            // Unlike kind 1, this always opens the app's notification settings page, with no
            // version check.
            case 2:
                Intent settingsIntent = new Intent();
                settingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                settingsIntent.putExtra("android.provider.extra.APP_PACKAGE", ((TrackViewController) target).host.getPackageName());
                ((TrackViewController) target).startActivity(settingsIntent);
                return;
            case 3:
                ConfigDictionary group = (ConfigDictionary) target;
                // owners delete the whole group, members only leave it
                if (group.getBoolean("is_owner")) {
                    CloudApi leaderManager = CloudApi.getInstance();
                    int groupId = group.getInt("group_id");
                    // Local state that points at the group is reset before the DELETE is sent:
                    // location sharing with this group stops through startSharing(0).
                    if (groupId == LocationTracker.getInstance().activeShareGroup) {
                        LocationTracker.getInstance().startSharing(0);
                    }
                    // If the leaderboard is showing this group, groupId falls back to 0 and the
                    // leaderboard is fetched again.
                    if (groupId == leaderManager.groupId) {
                        leaderManager.groupId = 0;
                        leaderManager.fetchLeaderboard();
                    }
                    leaderManager.sendRequest(null,
                            ("resorts/" + ResortApp.resortApi.getResortId() + "/user_groups/" +
                                    group.getString("group_id")), "DELETE");
                    return;
                }
                // A member's removal uses the membership's own "id" rather than "group_id".
                CloudApi.getInstance().deleteGroupMembership(group, group.getString("id"));
                return;

            case 4:
                ProfileClickListener listener = (ProfileClickListener) target;
                // which is the chosen list item. 0 picks an image with request code 1, and 1 clears
                // the avatar and sets avatarChanged so the removal counts as a change.
                if (which == 0) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction("android.intent.action.PICK");
                    listener.fragment.startActivityForResult(intent, 1);
                } else if (which == 1) {
                    listener.fragment.avatarView.setImageBitmap(null);
                    listener.fragment.avatarBitmap = null;
                    listener.fragment.avatarChanged = true;
                }
                return;
            // Any kind other than 0 to 4 only sets the switch to checked.
            default:
                ((SwitchCompat) target).setChecked(true);
        }
    }
}
