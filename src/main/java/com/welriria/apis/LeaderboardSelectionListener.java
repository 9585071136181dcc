/*
 * Handles taps on the leaderboard's two tab rows. Kind 0 sets the date span from the interval
 * tabs, and any other kind sets the sort order. Each choice is saved in AppPreferences, and the
 * leaderboard is fetched again only when the fragment's view is ready. Reselecting a tab runs the
 * same logic again.
 */
package com.welriria.apis;

import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.CloudApi;
import model.StringValue;
import model.JsonArray;
import com.google.android.material.tabs.TabLayout;

public final class LeaderboardSelectionListener implements TabLayout.OnTabSelectedListener {
    public final int kind;
    public final LeaderboardFragment owner;

    public LeaderboardSelectionListener(LeaderboardFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tabItem) {
        int spanMode;
        switch (this.kind) {
            case 0:
                LeaderboardFragment leaderboardFragment = this.owner;
                // With one interval tab or none, span mode 4 is used whatever the position, and
                // the saved season offset is applied with it.
                if (leaderboardFragment.intervalTabs.getTabCount() > 1) {
                    spanMode = tabItem.getPosition();
                } else {
                    spanMode = 4;
                }
                leaderboardFragment.updateDateSpan(spanMode, AppPreferences.getIntWithDefault("leadSeasonOffset"));
                AppPreferences.putInt(spanMode, "leadSpanMode");
                if (leaderboardFragment.viewReady) {
                    CloudApi.getInstance().fetchLeaderboard();
                    return;
                }
                return;
            default:
                LeaderboardFragment fragment = this.owner;
                int orderMode = AppPreferences.getIntWithDefault("leadOrderMode");
                int position = tabItem.getPosition();
                // The days tab sorts by total_days_skied and also asks for the current stat and
                // total_tracks. The tracks tab does the same the other way round.
                if (position == fragment.daysTabIndex) {
                    CloudApi.getInstance().leaderboardParams.setValueForKey("total_days_skied", "order_by");
                    CloudApi.getInstance().additionalProperties = new JsonArray(new StringValue(LeaderboardFragment.statKeys[orderMode]), new StringValue("total_tracks"));
                } else if (position == fragment.tracksTabIndex) {
                    CloudApi.getInstance().leaderboardParams.setValueForKey("total_tracks", "order_by");
                    CloudApi.getInstance().additionalProperties = new JsonArray(new StringValue(LeaderboardFragment.statKeys[orderMode]), new StringValue("total_days_skied"));
                } else {
                    // Any other tab sorts by the stat saved in leadOrderMode, relabels tab 0 with
                    // that stat's metric or imperial label, and asks for days and tracks as
                    // extras.
                    int statIndex = AppPreferences.getIntWithDefault("leadOrderMode");
                    String label = LeaderboardFragment.imperialLabels[statIndex];
                    if (ConfigUtils.metricUnits) {
                        label = LeaderboardFragment.metricLabels[statIndex];
                    }
                    fragment.leaderTabs.getTabAt(0).setText(label);
                    CloudApi.getInstance().leaderboardParams.setValueForKey(LeaderboardFragment.statKeys[statIndex], "order_by");
                    CloudApi.getInstance().additionalProperties = new JsonArray(new StringValue("total_days_skied"), new StringValue("total_tracks"));
                }
                // Stores the tab position, not the key it sorts by.
                AppPreferences.putInt(position, "leadSelectedOrder");
                if (fragment.viewReady) {
                    CloudApi.getInstance().fetchLeaderboard();
                    return;
                }
                return;
        }
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tabItem) {
        // Both branches re-run onTabSelected, so reselecting repeats the fetch.
        switch (this.kind) {
            case 0:
                onTabSelected(tabItem);
                return;
            default:
                onTabSelected(tabItem);
                return;
        }
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tabItem) {
    }
}
