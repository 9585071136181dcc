/*
 * Handles a dialog button click chosen by kind: ten of the kinds 0 to 27 act, by updating a
 * preference, cancelling or dismissing the dialog, switching storage, starting location sharing,
 * opening the push target in a web page, or refreshing tickets. All other kinds, and any value
 * outside that range, do nothing.
 */
package app.dispatch;

import android.content.DialogInterface;
import android.net.Uri;

import app.core.ResortApp;
import app.core.LocationTracker;
import app.core.PushManager;
import app.core.AppPreferences;
import app.core.TicketManager;
import app.core.CloudApi;
import app.core.ConfigUtils;

import com.welriria.apis.WebViewController;

import java.util.Date;

public final class PromptDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public PromptDialogListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Assigned only in case 16.
        int groupId;
        switch (this.kind) {
            case 0:
                break;
            case 1:
                // Stores today's date after ConfigUtils normalizes it, not the raw timestamp.
                AppPreferences.putDate("versionCheckDate", ConfigUtils.normalizeDate(new Date()));
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                AppPreferences.putBoolean("declinedToRate", true);
                break;
            case 7:
                break;
            case 8:
                dialog.cancel();
                break;
            case 9:
                dialog.cancel();
                break;
            case 10:
                dialog.dismiss();
                break;
            case 11:
                // The flag is written before switching storage to 0, so it is already set when the
                // switch runs.
                AppPreferences.putBoolean("cloudFirstRun", true);
                ResortApp.switchStorage(0);
                break;
            case 12:
                break;
            case 13:
                break;
            case 14:
                break;
            case 15:
                break;
            case 16:
                try {
                    // Reads the sharedGroup query value of the push target: "...?sharedGroup=42"
                    // gives 42. A missing or non-numeric value makes parseInt throw and a null
                    // target makes parse throw; either falls back to group 0.
                    groupId = Integer.parseInt(Uri.parse(PushManager.pushTarget).getQueryParameter("sharedGroup"));
                } catch (Exception e) {
                    groupId = 0;
                }
                LocationTracker.getInstance().startSharing(groupId);
                return;
            case 17:
                // Shows the push target in a web view fragment titled with the app's current page
                // title, under the tag "dialog".
                ResortApp.hostActivity.showFragment(WebViewController.newInstance(PushManager.pushTarget, ResortApp.pageTitle), "dialog");
                return;
            case 18:
                break;
            case 19:
                break;
            case 20:
                break;
            case 21:
                break;
            case 22:
                // Consent is saved before the broadcast so receivers that read the preference see
                // it set.
                AppPreferences.putBoolean("leaderConsentOK", true);
                ResortApp.broadcastAction(CloudApi.ACTION_LEAD_USER_UPDATED);
                break;
            case 23:
                break;
            case 24:
                break;
            case 25:
                break;
            case 26:
                break;
            case 27:
                TicketManager.getInstance().refreshTickets();
                return;
            default:
                return;
        }
    }
}
