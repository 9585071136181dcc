/*
 * On a dialog click, clears the flagged date preference and stores index plus one as the flagged
 * count.
 */
package com.welriria.apis;

import android.content.DialogInterface;

import app.core.AppPreferences;

public final class FlagCountClickListener implements DialogInterface.OnClickListener {

    public final int index;

    public FlagCountClickListener(int index) {
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppPreferences.putDate("leaderChangeFlaggedDate", null);
        AppPreferences.putInt(index + 1, "leaderChangeFlaggedCount");
    }
}
