package com.welriria.apis;

import android.widget.DatePicker;

import java.util.GregorianCalendar;

/** Keeps the leaderboard's custom end date on or after the start date that was just picked. */
public final class PickerDateChangedListener implements DatePicker.OnDateChangedListener {
	public final LeaderboardFragment owner;

	public PickerDateChangedListener(LeaderboardFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onDateChanged(DatePicker picker, int year, int month, int day) {
		long start = new GregorianCalendar(year, month, day).getTimeInMillis();
		DatePicker end = owner.endPicker;
		long endDate = new GregorianCalendar(end.getYear(), end.getMonth(), end.getDayOfMonth()).getTimeInMillis();
		if (endDate < start) {
			end.updateDate(year, month, day);
		}
		end.setMinDate(start);
	}
}
