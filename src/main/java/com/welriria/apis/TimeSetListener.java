package com.welriria.apis;

import app.core.AppPreferences;

/**
 * Receives the refresh interval picked for the settings row that opened the picker
 * (SettingsFragment.pendingPrefKey) and stores it in milliseconds. The stored change reaches the
 * screen through its preference listener, which rewrites the row's summary.
 */
public final class TimeSetListener {

	public final SettingsFragment fragment;

	public TimeSetListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	public void onTimeSet(int hours, int minutes) {
		AppPreferences.putRefreshInterval((hours * 60L + minutes) * 60000L, this.fragment.pendingPrefKey);
		this.fragment.updateRefreshSummary(this.fragment.pendingPrefKey);
	}
}
