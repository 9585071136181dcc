/*
 * Handles the buttons of the Google Drive storage dialogs, with action choosing the response.
 * Action 0 starts the owner's Google sign-in intent with request code 103. Action 1 warns that
 * Drive is unreachable and calls switchStorage(0) for local logs. Any other value sets
 * cloudFirstRun and has the owner prompt for cloud storage again.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;


public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final DriveMirrorManager owner;

    public DialogClickListener(DriveMirrorManager owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                Intent signInIntent = owner.signInClient.getSignInIntent();
                ResortApp.hostActivity.startActivityForResult(signInIntent, 103);
                return;
            case 1:
                ResortApp.showWarning("Unable to Connect with Google Drive", "Logs will be stored locally.");
                ResortApp.switchStorage(0);
                return;
            default:
                AppPreferences.putBoolean("cloudFirstRun", true);
                owner.promptCloudStorage();
        }
    }
}
