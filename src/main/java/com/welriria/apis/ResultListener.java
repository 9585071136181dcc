/*
 * Routes fragment results, a pull-to-refresh and a swipe-to-remove to whatever object target is,
 * casting it by the path taken. Each path needs target to be of the matching type, or the cast
 * throws ClassCastException.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.util.Log;

import app.core.TrackLogManager;
import swipe.SwipeCallback;
import app.swipe.SwipeHelper;

/**
 * Fragment result listener and swipe callback in one. kind 1 expects a
 * LeaderboardFragment target, anything else a TrackViewController. removeSwipedItem needs a
 * SwipeHelper target.
 */
public final class ResultListener implements androidx.fragment.app.FragmentResultListener, SwipeCallback, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
    public final int kind;
    public final Object target;

    public ResultListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public void removeSwipedItem() {
        SwipeHelper owner = (SwipeHelper) this.target;
        BaseListFragment listFragment = owner.listFragment;
        // The swipe helper's adapter position is mapped back to a section and row; a null mapping
        // removes nothing and only logs the fault.
        IndexPath sectionRow = listFragment.rootAdapter.indexPathAt(BaseListFragment.getSwipeHelper(listFragment).position);
        if (sectionRow != null) {
            owner.listFragment.removeItemAt(sectionRow);
            return;
        }
        Log.e("++++", "SwipeFault");
    }

    /**
     * Kind 2 is the pull-to-refresh listener of a list page: the page reloads its data.
     */
    @Override
    public void onRefresh() {
        ((BaseListFragment) this.target).startRefresh();
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        switch (this.kind) {
            case 1:
                // Only results keyed LeaderDetailController refresh the leaderboard; other keys
                // are ignored for kind 1.
                if (requestKey.equals("LeaderDetailController")) {
                    ((LeaderboardFragment) this.target).refreshLeaders();
                }
                return;
            default: {
                TrackViewController controller = (TrackViewController) this.target;
                if (requestKey.equals("ChoiceListController")) {
                    // Logs are reloaded before dataUpdated so the controller redraws from the
                    // newly chosen season; other choice-list keys change nothing.
                    if ("seasonYear".equals(result.getString("defaultKey"))) {
                        TrackLogManager.INSTANCE.reloadLogs();
                        controller.dataUpdated();
                    }
                } else if (requestKey.equals("TrackDetailController")) {
                    // A track detail result reloads only the track_logs section, not the whole
                    // list.
                    controller.reloadSection(TrackViewController.getSectionFor(controller, "track_logs"));
                }
                return;
            }
        }
    }
}
