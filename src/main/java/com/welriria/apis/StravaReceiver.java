/*
 * Shows user-facing messages for broadcasts from StravaUploader. Kind 0 handles both the error
 * action and the authorized action, while any other kind reacts only to errors. The error's
 * Exception travels in the noteTag extra.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.ResortApp;
import app.core.StravaUploader;

public final class StravaReceiver extends BroadcastReceiver {
    public final int kind;

    public StravaReceiver(int kind) {
    	this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
    	switch (this.kind) {
    	case 0:
    		// Comparing as constant.equals(action) means a broadcast with no action matches
    		// neither branch instead of throwing.
    		if (StravaUploader.stravaErrorAction.equals(intent.getAction()))
    			ResortApp.showError((Exception)intent.getSerializableExtra("noteTag"));
    		else if (StravaUploader.stravaAuthorizedAction.equals(intent.getAction()))
    			ResortApp.showWarning("Connected with Strava", "After you have finished each day's activity, go to the Tracking Detail screen to post the activity to Strava.");
    		break;
    	default:
    		if (StravaUploader.stravaErrorAction.equals(intent.getAction()))
    			ResortApp.showError((Exception)intent.getSerializableExtra("noteTag"));
    		break;
    	}
    }
}
