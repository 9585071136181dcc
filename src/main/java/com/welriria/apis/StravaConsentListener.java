package com.welriria.apis;

import android.content.DialogInterface;

import app.core.AppPreferences;

/**
 * Click listener that clears the Strava consent flag. {@code kind} selects the behaviour.
 */
public final class StravaConsentListener implements DialogInterface.OnClickListener {

    public final int kind;

    public StravaConsentListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {

            // ---- Reset the flag so the consent prompt shows again …
            case 0:
                // This is the counterpart to ProfileDialogListener, which sets the same key to
                // true before posting.
                AppPreferences.putBoolean("stravaConsentShown", false);
                return;

            // Any other kind does nothing.
            default:
        }
    }
}
