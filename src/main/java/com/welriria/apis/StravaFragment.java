/*
 * Builds a page in code that shows whether StravaUploader holds token data, with a button that
 * opens Strava's authorization. updateStatus derives both the status text and the button label
 * from that one check, so it needs the views made in onCreateView. onStart registers the two local
 * receivers and onStop unregisters the same two, so each registration is paired with its release.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.ResortApp;
import app.core.StravaUploader;

/**
 * Settings › Strava: tells whether the app holds a Strava authorization and connects to Strava
 * (the authorization page, which returns to the app by a deep link). While shown, Strava's
 * outcome is reported (StravaReceiver 0) and the status follows it.
 */
public final class StravaFragment extends Fragment {

	public final StravaReceiver stravaReceiver = new StravaReceiver(0);
	/**
	 * Only refreshes the status; the outcome messages come from stravaReceiver, which also listens
	 * for the authorized action.
	 */
	public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateStatus();
		}
	};
	public TextView statusView;
	public Button connectButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Padding is in pixels; the 200 on top pushes the content down the page.
		layout.setPadding(32, 200, 32, 32);
		layout.setBackgroundColor(0xFFFFFFFF);

		this.statusView = new TextView(inflater.getContext());
		this.statusView.setTextColor(0xFF000000);
		this.statusView.setTextSize(18);
		layout.addView(this.statusView);

		this.connectButton = new Button(inflater.getContext());
		this.connectButton.setOnClickListener(v -> StravaUploader.getInstance().openAuthorization());
		layout.addView(this.connectButton);

		// Runs after both views exist, since updateStatus writes into them.
		this.updateStatus();
		return layout;
	}

	public void updateStatus() {
		boolean connected = StravaUploader.getInstance().tokenData != null;
		this.statusView.setText(connected ? "Connected with Strava." : "Not connected with Strava.");
		this.connectButton.setText(connected ? "Connect Again" : "Connect with Strava");
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(StravaUploader.stravaErrorAction);
		filter.addAction(StravaUploader.stravaAuthorizedAction);
		ResortApp.localBroadcaster.registerReceiver(this.stravaReceiver, filter);
		ResortApp.localBroadcaster.registerReceiver(this.statusReceiver, new IntentFilter(StravaUploader.stravaAuthorizedAction));
		// Repeated here so that an authorization which finished while the page was stopped, with
		// no receiver registered, still shows.
		this.updateStatus();
	}

	@Override
	public void onStop() {
		ResortApp.localBroadcaster.unregisterReceiver(this.stravaReceiver);
		ResortApp.localBroadcaster.unregisterReceiver(this.statusReceiver);
		super.onStop();
	}
}
