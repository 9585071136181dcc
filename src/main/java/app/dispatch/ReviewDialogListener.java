/*
 * Handles a button in a dialog shown by the owning main activity. Kinds 0 and 2 open this app's
 * store listing, and 0 also records the review date; kind 1 toggles the season preference and
 * rebuilds the activity. Every other kind sets an emergency mode on the owner and then requests a
 * location.
 */
package app.dispatch;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.core.ResortApp;
import app.core.LocationTracker;
import app.core.AppPreferences;

import java.util.Date;

public final class ReviewDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final BaseMainActivity owner;

    public ReviewDialogListener(BaseMainActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + ResortApp.packageName));
                // setPackage limits the view intent to the store app package rather than letting
                // any handler open the link.
                intent.setPackage("com.android.vending");
                this.owner.startActivity(intent);
                AppPreferences.putDate("lastReviewedDate", new Date());
                break;
            case 1:
                // Flips the season: in summer it stores "0", otherwise "1".
                int season = !ResortApp.resortApi.summer ? 1 : 0;
                AppPreferences.prefs.edit().putString("pref_season", Integer.toString(season)).apply();
                // The session is reset before recreate(), so the rebuilt activity starts under the
                // new preference.
                ResortApp.resetSession();
                this.owner.recreate();
                break;
            case 2:
                Intent intent2 = new Intent("android.intent.action.VIEW");
                intent2.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + ResortApp.packageName));
                intent2.setPackage("com.android.vending");
                this.owner.startActivity(intent2);
                break;
            case 3:
                // The mode is set before the request (4 here, 2 for kind 4, 3 for any other kind),
                // so it is already in place when the request starts.
                this.owner.emergencyMode = 4;
                LocationTracker.getInstance().requestLocation(this.owner, true);
                break;
            case 4:
                this.owner.emergencyMode = 2;
                LocationTracker.getInstance().requestLocation(this.owner, true);
                break;
            default:
                this.owner.emergencyMode = 3;
                LocationTracker.getInstance().requestLocation(this.owner, true);
                break;
        }
    }
}
