package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import auth.SignInApiClient;
import signin.SignInIntents;

/**
 * Button handler for DriveMirrorManager dialogs. Action 0 starts Google sign-in, 1 falls back to
 * local storage, and any other value re-prompts for cloud storage.
 */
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
                Intent signInIntent;
                SignInApiClient gsc = owner.signInClient;
                Context context = gsc.getApplicationContext();
                int apiVersion = gsc.signInMode();
                if (apiVersion == 0) {
                    throw null;
                }
                // signInMode is 1-based here. Case 2 is mode 3, the fallback intent; case 3 is
                // mode 4, the plain intent. Every other mode gets the no-implementation intent.
                switch (apiVersion - 1) {
                    case 2:
                        GoogleSignInOptions options4 =
                                (GoogleSignInOptions) gsc.getApiOptions();
                        SignInIntents.logger.log("getFallbackSignInIntent()");
                        signInIntent = SignInIntents.create(context, options4);
                        signInIntent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
                        break;
                    case 3:
                        GoogleSignInOptions options3 =
                                (GoogleSignInOptions) gsc.getApiOptions();
                        signInIntent = SignInIntents.create(context, options3);
                        break;
                    default:
                        GoogleSignInOptions options5 =
                                (GoogleSignInOptions) gsc.getApiOptions();
                        SignInIntents.logger.log("getNoImplementationSignInIntent()");
                        signInIntent = SignInIntents.create(context, options5);
                        signInIntent.setAction("com.google.android.gms.auth.NO_IMPL");
                        break;
                }
                // The sign-in result comes back to the host activity under request code 103, so
                // the result handler must match that value.
                ResortApp.hostActivity.startActivityForResult(signInIntent, 103);
                return;
            case 1:
                ResortApp.showWarning("Unable to Connect with Google Drive", "Logs will be stored locally.");
                // The warning tells the user logs stay on the device, and storage mode 0 is
                // selected to match.
                ResortApp.switchStorage(0);
                return;
            default:
                // cloudFirstRun is set before the prompt is shown again.
                AppPreferences.putBoolean2("cloudFirstRun", true);
                owner.promptCloudStorage();
        }
    }
}
