package app.dispatch;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import app.core.ResortApp;

/**
 * A dialog button that closes its dialog. Kind 1 ("Settings…" of the location prompt) opens the
 * system's location settings first; kinds 0, 2 and 3 only close it.
 */
public final class CancelListener implements DialogInterface.OnClickListener {
    public final int kind;

    public CancelListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 1 && ResortApp.hostActivity != null) {
            ResortApp.hostActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        dialog.dismiss();
    }
}
