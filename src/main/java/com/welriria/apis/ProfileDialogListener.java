/*
 * Handles buttons of dialogs on the track detail screen. kind 0 opens a ProfileDialogFragment
 * built with newInstance(false) under the tag "profileDialog". Any other kind records that the
 * Strava consent was shown and posts the controller's log through StravaUploader.
 */
package com.welriria.apis;

import android.content.DialogInterface;

import app.core.AppPreferences;
import app.core.StravaUploader;

/**
 * Listener that either opens the profile dialog or records the Strava consent and posts the
 * track log to Strava.
 */
public final class ProfileDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final TrackDetailController host;

    public ProfileDialogListener(TrackDetailController host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TrackDetailController controller;
        switch (kind) {
            case 0:
                controller = host;
                ProfileDialogFragment newInstance = ProfileDialogFragment.newInstance(false);
                controller.host.showDialogFragment(newInstance, "profileDialog");
                return;
            default:
                // The flag is written before the upload starts; StravaConsentListener kind 0 sets
                // it back to false.
                AppPreferences.putBoolean("stravaConsentShown", true);
                controller = host;
                StravaUploader.getInstance().postActivity(controller.log);
        }
    }
}
