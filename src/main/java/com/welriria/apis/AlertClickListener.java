package com.welriria.apis;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.widget.SwitchCompat;

import app.core.ConfigUtils;
import app.core.LeaderManager;
import app.core.LocationTracker;
import app.core.ResortApp;
import model.ConfigDictionary;

import java.util.GregorianCalendar;

/**
 * kind decides which dialog this answers and what target is: 0 MapScrollViewController, 1
 * MessageHolder, 2 TrackViewController, 3 a group map, 4 ProfileClickListener, and anything else a
 * SwitchCompat.
 */
public final class AlertClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public AlertClickListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.kind;
        Object obj = this.target;
        switch (i2) {
            case 0:
                // A missing location or no app to open the link is caught and only shown as a
                // toast.
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    Location currentLocation = MapScrollViewController.getCurrentLocation((MapScrollViewController) obj);
                    GregorianCalendar gregorianCalendar = ConfigUtils.calendar;
                    double latitude = currentLocation.getLatitude();
                    // %6f prints six decimals, for example 46.500000,-121.400000.
                    intent.setData(Uri.parse(String.format("https://www.google.com/maps/search/?api=1&query=%6f,%6f", latitude, currentLocation.getLongitude())));
                    ((MapScrollViewController) obj).pa.startActivity(intent);
                    return;
                } catch (Exception unused) {
                    ResortApp.showToast(0, "Unable to Open URL");
                    return;
                }
            case 1:
                // before Android 13 notifications are enabled in the system settings
                if (Build.VERSION.SDK_INT < 33) {
                    Intent intent2 = new Intent();
                    intent2.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent2.putExtra("android.provider.extra.APP_PACKAGE", ((MessageHolder) obj).controller.pa.getPackageName());
                    ((MessageHolder) obj).controller.startActivity(intent2);
                    return;
                }
                ((MessageHolder) obj).controller.pa.requestPermission("android.permission.POST_NOTIFICATIONS");
                return;
            case 2:
                Intent intent3 = new Intent();
                intent3.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent3.putExtra("android.provider.extra.APP_PACKAGE", ((TrackViewController) obj).pa.getPackageName());
                ((TrackViewController) obj).startActivity(intent3);
                return;
            case 3:
                ConfigDictionary paramMap = (ConfigDictionary) obj;
                // owners delete the whole group, members only leave it
                if (paramMap.getBoolean("is_owner")) {
                    LeaderManager leaderManager = LeaderManager.getInstance();
                    int x = paramMap.getInt("group_id");
                    // Before the DELETE is sent, location sharing to this group is stopped, and if
                    // it is the leaderboard filter that filter is reset to 0 and refetched. This
                    // keeps neither pointing at a deleted group.
                    if (x == LocationTracker.getInstance().activeShareGroup) {
                        LocationTracker.getInstance().startSharing(0);
                    }
                    if (x == leaderManager.groupId) {
                        leaderManager.groupId = 0;
                        leaderManager.fetchLeaderboard();
                    }
                    leaderManager.sendRequest(null,
                            ("resorts/" + ResortApp.resortApi.getResortId() + "/user_groups/" +
                                    paramMap.getString("group_id")), "DELETE");
                    return;
                }
                // Non-owners leave by deleting their own membership, identified by the map's id.
                LeaderManager.getInstance().deleteGroupMembership(paramMap, paramMap.getString("id"));
                return;

            case 4:
                ProfileClickListener listener = (ProfileClickListener) obj;
                // i is the chosen list item. 0 picks an image with request code 1, and 1 clears
                // the avatar and sets avatarChanged so the removal counts as a change.
                if (i == 0) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction("android.intent.action.PICK");
                    listener.owner.startActivityForResult(intent, 1);
                } else if (i == 1) {
                    listener.owner.avatarView.setImageBitmap(null);
                    listener.owner.avatarBitmap = null;
                    listener.owner.avatarChanged = true;
                }
                return;
            default:
                ((SwitchCompat) obj).setChecked(true);
        }
    }
}
