/*
 * Handles the buttons of a track delete confirmation. Kind 0 cancels the pending delete of the
 * tagged row; any other kind deletes, removing either all of the day's logs or the controller's
 * active log.
 */
package com.welriria.apis;

import android.content.DialogInterface;

import app.core.TrackLogManager;
import model.ConfigDictionary;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final TrackViewController controller;
    public final IndexPath tag;

    public DeleteConfirmListener(final TrackViewController controller, final IndexPath tag, final int kind) {
        this.kind = kind;
        this.controller = controller;
        this.tag = tag;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch(this.kind) {
            case 0:
                this.controller.cancelDelete(this.tag);
                return;
            default:
                // Row 0 outside modern mode removes every day log. Any other row, and any row in
                // modern mode, deletes only the active log and asks for a map update.
                if (!TrackViewController.isModernMode(this.controller) && this.tag.row == 0) {
                    TrackLogManager manager = TrackLogManager.INSTANCE;

                    int logCount = manager.getDayLogs().items.size();
                    // Logs are removed from the end backwards so each remaining index stays valid.
                    // With 3 logs, indices 2, 1 and 0 are deleted, and only the last call, index
                    // 0, requests the map update.
                    while (logCount > 0) {
                        int index = logCount - 1;
                        boolean updateMap = index == 0;
                        manager.deleteLog((ConfigDictionary) manager.dayLogs.get(index), updateMap);
                        logCount = index;
                    }
                    break;
                }
                TrackLogManager.INSTANCE.deleteLog(TrackViewController.getActiveDictionary(this.controller), true);
                return;
        }
    }
}
