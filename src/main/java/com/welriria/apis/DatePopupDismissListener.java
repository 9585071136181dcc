/*
 * When the custom date popup closes, clears the root view's foreground and stores both pickers'
 * dates as preferences. It then updates the date span and starts a leaderboard fetch.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.PopupWindow;

import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.CloudApi;

import com.welriria.SNOWKING.R;

public final class DatePopupDismissListener implements PopupWindow.OnDismissListener {

	public final LeaderboardFragment owner;

	public DatePopupDismissListener(LeaderboardFragment owner) {
		this.owner = owner;
	}

    @Override
	public final void onDismiss() {
		View view = owner.host.findViewById(R.id.rootView);
		view.setForeground(null);

		// save start and end dates
		AppPreferences.putDate("leadCustomStartDate", ConfigUtils.formatDate(
				owner.startPicker.getDayOfMonth(), owner.startPicker.getMonth() + 1,
				owner.startPicker.getYear()));

		// DatePicker months are zero-based, so one is added as for the start date, giving 1 to 12.
		AppPreferences.putDate("leadCustomEndDate", ConfigUtils.formatDate(owner.endPicker.getDayOfMonth(),
				owner.endPicker.getMonth() + 1, owner.endPicker.getYear()));

		
		// Both dates are stored before the span update and fetch are called.
		owner.updateDateSpan(0, 0);
		CloudApi.getInstance().fetchLeaderboard();
	}
}
