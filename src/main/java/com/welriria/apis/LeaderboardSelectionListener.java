package com.welriria.apis;

import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.LeaderManager;
import model.StringValue;
import model.JsonArray;
import com.google.android.material.tabs.TabLayout;

/**
 * kind 0 handles the interval tabs and any other kind the ordering tabs. Both save the choice to
 * preferences and refetch only after viewReady.
 */
public final class LeaderboardSelectionListener implements TabLayout.OnTabSelectedListener {
    public final int kind;
    public final LeaderboardFragment owner;

    public LeaderboardSelectionListener(LeaderboardFragment leaderboardFragment, int i) {
        this.kind = i;
        this.owner = leaderboardFragment;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tabItem) {
        int i;
        switch (this.kind) {
            case 0:
                LeaderboardFragment leaderboardFragment = this.owner;
                // With a single interval tab its position carries no choice, so the fixed span
                // mode 4 is used.
                if (leaderboardFragment.intervalTabs.getTabCount() > 1) {
                    i = tabItem.getPosition();
                } else {
                    i = 4;
                }
                leaderboardFragment.updateDateSpan(i, AppPreferences.getIntWithDefault("leadSeasonOffset"));
                AppPreferences.putInt(i, "leadSpanMode");
                // Before the view is ready only the span and the preference change, and no fetch
                // is made.
                if (leaderboardFragment.viewReady) {
                    LeaderManager.getInstance().fetchLeaderboard();
                    return;
                }
                return;
            default:
                LeaderboardFragment leaderboardFragment2 = this.owner;
                int intWithDefault = AppPreferences.getIntWithDefault("leadOrderMode");
                int i2 = tabItem.getPosition();
                // Ordering by days or tracks adds the chosen stat and the other count as extra
                // properties. Any other tab orders by the stat in leadOrderMode and adds both
                // counts. The ordering key is never repeated in additionalProperties.
                if (i2 == leaderboardFragment2.daysTabIndex) {
                    LeaderManager.getInstance().leaderboardParams.setValueForKey("total_days_skied", "order_by");
                    LeaderManager.getInstance().additionalProperties = new JsonArray(new StringValue(LeaderboardFragment.statKeys[intWithDefault]), new StringValue("total_tracks"));
                } else if (i2 == leaderboardFragment2.tracksTabIndex) {
                    LeaderManager.getInstance().leaderboardParams.setValueForKey("total_tracks", "order_by");
                    LeaderManager.getInstance().additionalProperties = new JsonArray(new StringValue(LeaderboardFragment.statKeys[intWithDefault]), new StringValue("total_days_skied"));
                } else {
                    int i3 = AppPreferences.getIntWithDefault("leadOrderMode");
                    // statKeys, imperialLabels and metricLabels are indexed by the same stored
                    // value, so their order must match. Tab 0 is relabelled in the current units.
                    String str = LeaderboardFragment.imperialLabels[i3];
                    if (ConfigUtils.metricUnits) {
                        str = LeaderboardFragment.metricLabels[i3];
                    }
                    leaderboardFragment2.leaderTabs.getTabAt(0).setText(str);
                    LeaderManager.getInstance().leaderboardParams.setValueForKey(LeaderboardFragment.statKeys[i3], "order_by");
                    LeaderManager.getInstance().additionalProperties = new JsonArray(new StringValue("total_days_skied"), new StringValue("total_tracks"));
                }
                AppPreferences.putInt(i2, "leadSelectedOrder");
                if (leaderboardFragment2.viewReady) {
                    LeaderManager.getInstance().fetchLeaderboard();
                    return;
                }
                return;
        }
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tabItem) {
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
