package com.welriria.apis;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.welriria.SNOWKING.R;

import app.core.ResortApp;

/**
 * Kind 0: a tap on the leaderboard's date span. In the Custom interval the start and end pickers
 * open in a popup over the dimmed screen; closing it stores the dates and fetches the leaderboard
 * (DatePopupDismissListener).
 */
public final class IntervalSpanClickListener implements View.OnClickListener {
	public final LeaderboardFragment owner;
	public final int kind;

	public IntervalSpanClickListener(LeaderboardFragment owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public void onClick(View view) {
		if (owner.intervalTabs.getSelectedTabPosition() != 0 || owner.intervalTabs.getTabCount() == 1) {
			return;
		}
		View popupView = owner.popupView;
		if (popupView.getParent() != null) {
			((ViewGroup) popupView.getParent()).removeView(popupView);
		}
		PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		popup.setElevation(5f);
		popup.setOnDismissListener(new DatePopupDismissListener(owner));
		popup.showAtLocation(view, Gravity.CENTER, 0, 0);
		owner.host.findViewById(R.id.rootView).setForeground(ResortApp.instance.getDrawable(R.drawable.foreground_dim));
	}
}
