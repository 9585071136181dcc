package com.welriria.apis;

import android.os.Bundle;
import android.util.Log;

import app.core.TrackLogManager;
import swipe.SwipeCallback;
import app.core.LeaderManager;

/**
 * Fragment result listener and swipe callback in one. switching_field 1 expects a
 * LeaderListController target, anything else a TrackViewController. removeSwipedItem needs a
 * CloudApi target.
 */
public final class ResultListener implements androidx.fragment.app.j1_2, SwipeCallback {
    public final int switching_field;
    public final Object target;

    public ResultListener(Object target, int switching_field) {
        this.switching_field = switching_field;
        this.target = target;
    }

    public void removeSwipedItem() {
        LeaderManager owner = (LeaderManager) this.target;
        BaseListFragment listFragment = owner.listFragment;
        // Map the swiped adapter position to a section/row. If it doesn't map, the fault is logged
        // and nothing is removed.
        IndexPath sectionRow = listFragment.rootAdapter.indexPathAt(BaseListFragment.getSwipeHelper(listFragment).position);
        if (sectionRow != null) {
            owner.listFragment.removeItemAt(sectionRow);
            return;
        }
        Log.e("++++", "SwipeFault");
    }

    @Override
    public void l(Bundle result, String requestKey) {
        switch (this.switching_field) {
            case 1:
                if (requestKey.equals("LeaderDetailController")) {
                    ((LeaderListController) this.target).refreshLeaders();
                }
                return;
            default: {
                TrackViewController controller = (TrackViewController) this.target;
                if (requestKey.equals("ChoiceListController")) {
                    // Only a result whose defaultKey is "seasonYear" reloads the track log; a
                    // missing defaultKey is ignored.
                    if ("seasonYear".equals(result.getString("defaultKey"))) {
                        TrackLogManager.instance.reload();
                        controller.dataUpdated();
                    }
                } else if (requestKey.equals("TrackDetailController")) {
                    // Returning from track detail reloads only the "track_logs" section.
                    controller.reloadSection(TrackViewController.sectionIndexForKey(controller, "track_logs"));
                }
                return;
            }
        }
    }
}
