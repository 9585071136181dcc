/*
 * Shows a full-screen, non-cancelable dialog that pages through onboarding screens or a single
 * action prompt. Each factory builds a page-set dictionary and stores it as XML under the pageSet
 * argument. onCreate parses it back into pageSet, pageKey and pages, and onCreateView builds the
 * pager, buttons and indicator dots from them. A null pageKey means a tour, whose done button text
 * follows the current page. Otherwise the set is a prompt, and onDismiss runs the action named by
 * pageKey once acted is true.
 */
package com.welriria.apis;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.ResortApp;
import app.core.ResortConfig;
import app.dispatch.BaseMainActivity;
import model.ConfigDictionary;
import model.JsonArray;
import model.JsonValue;
import model.XmlParser;

import com.welriria.SNOWKING.R;

import java.io.ByteArrayInputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

public class OnboardingFragment extends DialogFragment {
	public OnboardingAdapter pagerAdapter;
	public LinearLayout indicatorLayout;
	public Button doneButton;
	public Button cancelButton;
	public ConfigDictionary pageSet;
	public BaseMainActivity host;
	public Date pagesDate;
	public boolean acted;
	public String pageKey;
	public JsonArray pages;

	public static OnboardingFragment newInstance(ConfigDictionary page, String doneTitle) {
		final OnboardingFragment fragment = new OnboardingFragment();
		final Bundle args = new Bundle();
		args.putBoolean("rotatable", false);

		// putString takes the value first and the key second, so this set gets key forceUpdate,
		// name Require App Update and the given doneTitle. A dismissal after acting then opens the
		// store listing.
		final JsonArray pageArray = new JsonArray(new JsonValue[]{page});
		final ConfigDictionary pageSet = new ConfigDictionary();
		pageSet.put("pages", pageArray);
		pageSet.putString("forceUpdate", "key");
		pageSet.putString("Require App Update", "name");
		pageSet.putString(doneTitle, "doneTitle");

		args.putString("pageSet", pageSet.toXml());
		fragment.setArguments(args);
		return fragment;
	}

	public static OnboardingFragment newUpdateInstance(boolean checkUpdated) {
		final Date lastDate = AppPreferences.getDate("pagesDate");
		final ResortConfig resortApi = ResortApp.resortApi;
		final String configName;
		if (checkUpdated)
			configName = resortApi.summer ? "Updating_summer" : "Updating";
		else
			configName = resortApi.summer ? "Onboarding_summer" : "Onboarding";

		final ConfigDictionary pageSet = (ConfigDictionary)ConfigUtils.loadDictionary(null, configName);
		final JsonArray pages = (JsonArray)pageSet.get("pages");

		// The scan runs from the end, so removing a page never shifts an index still to be
		// visited. With checkUpdated, pages dated at or before the stored pagesDate are dropped,
		// and newDate keeps the latest survivor. For example, a stored time of 10 and pages at 5
		// and 20 leave only the second, and newDate becomes 20.
		Date newDate = new Date(0);
		int index = pages.items.size();
		while (--index >= 0) {
			final ConfigDictionary page = (ConfigDictionary)pages.get(index);
			final String key = page.getString("key");
			if ("ob_strava".equals(key) && !ResortApp.debugMode)
				pages.remove(index);
			else
			if ("ob_speed".equals(key) && !ResortApp.loggedIn)
				pages.remove(index);
			else
			if ("ob_watch".equals(key))
				pages.remove(index);
			else
			if (checkUpdated) {
				final Date pageDate = page.getDate("pageDate");
				if (pageDate.getTime() <= lastDate.getTime())
					pages.remove(index);
				else if (pageDate.getTime() > newDate.getTime())
					newDate = pageDate;
			}
		}

		// Null is returned when filtering leaves no page. pagesDate is kept only on this instance,
		// not in the arguments.
		if (pages.items.size() > 0) {
			final OnboardingFragment fragment = new OnboardingFragment();
			final Bundle args = new Bundle();
			args.putBoolean("rotatable", false);
			args.putString("pageSet", pageSet.toXml());
			fragment.setArguments(args);
			fragment.pagesDate = checkUpdated ? newDate : pageSet.getDate("pagesDate");
			return fragment;
		}
		return null;
	}

	@Override
	public int getTheme() {
		return R.style.DialogUpDownTheme;
	}

	public void updateIndicator(int index) {
		// lastIndex is the dot count, which is zero for a single page. The loop then does nothing
		// and the text becomes Done. With three dots, index 0 gives Skip Tour and index 2 gives
		// End Tour.
		final int lastIndex = indicatorLayout.getChildCount();

		for (int i = 0; i < lastIndex; i++) {
			final ImageView icon = (ImageView)indicatorLayout.getChildAt(i);
			icon.setImageDrawable(ResortApp.resources.getDrawable(i == index ? R.drawable.indicator_active : R.drawable.indicator_inactive));
		}

		// Prompts keep the doneTitle that onCreateView set.
		if (pageKey == null)
			doneButton.setText(index < lastIndex-1 ? "Skip Tour" : lastIndex > 1 ? "End Tour" : "Done");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		host = (BaseMainActivity)getActivity();
		ConfigDictionary pageSetTemp = null;

		try {
			final String jsonString = getArguments().getString("pageSet");
			final ByteArrayInputStream inputStream = new ByteArrayInputStream(jsonString.getBytes());
			final DocumentBuilderFactory factory = XmlParser.factory;
			// On a parse failure the exception is printed and pageSet is left null.
			pageSetTemp = (ConfigDictionary)XmlParser.parse(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		pageSet = pageSetTemp;
		pageKey = pageSet.getString("key");
		pages = (JsonArray)pageSet.get("pages");

		this.setHasOptionsMenu(true);
		// Not cancelable, so back presses and outside touches do not close it; only the buttons
		// do.
		this.setCancelable(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the host's menu entries while this dialog's menu is built.
		menu.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragview_onboarding, container, false);

		final ImageView image = (ImageView)view.findViewById(R.id.image);
		final int drawableId = ResortApp.resortApi.summer ? R.drawable.background_onboarding_s : R.drawable.background_onboarding;
		image.setImageDrawable(ResortApp.resources.getDrawable(drawableId));

		pagerAdapter = new OnboardingAdapter(this, pages);
		final ViewPager2 viewPager = (ViewPager2)view.findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		final PageChangeListener pageChangeListener = new PageChangeListener(this);
		viewPager.registerOnPageChangeCallback(pageChangeListener);

		doneButton = (Button)view.findViewById(R.id.onbordingbtn);
		doneButton.setOnClickListener(new DialogButtonListener(this, 0));
		// Only prompts wire the cancel button, which stays hidden unless the set gives a
		// cancelTitle. A prompt without a doneTitle hides the done button.
		if (pageKey != null) {
			cancelButton = (Button)view.findViewById(R.id.cancelButton);
			cancelButton.setOnClickListener(new DialogButtonListener(this, 1));
			if (pageSet.getString("cancelTitle") != null) {
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setText(pageSet.getString("cancelTitle"));
			}

			final String doneTitle = pageSet.getString("doneTitle");
			if (doneTitle != null)
				doneButton.setText(doneTitle);
			else
				doneButton.setVisibility(View.GONE);
		}

		indicatorLayout = (LinearLayout)view.findViewById(R.id.indicator);
		final ImageView[] dots;
		final int dotsCount = pagerAdapter.getItemCount();
		// Dots are added only for two or more pages. Each gets 8-pixel side margins and starts
		// inactive until updateIndicator marks page 0.
		if (dotsCount > 1) {
			dots = new ImageView[dotsCount];
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(8, 0, 8, 0);

			for (int i = 0; i < dotsCount; i++) {
				dots[i] = new ImageView(host);
				dots[i].setImageDrawable(ResortApp.resources.getDrawable(R.drawable.indicator_inactive));
				dots[i].setLayoutParams(params);
				indicatorLayout.addView(dots[i]);
			}
		}

		updateIndicator(0);
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Nothing runs unless pageKey is set and acted is true. Each key then maps to one
		// follow-up: notification settings, a permission request, the store listing or the privacy
		// policy.
		if (pageKey != null && acted)
			if (pageKey.equals("allowNotificationsRepeat")) {
				final Intent intent = new Intent();
				intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				intent.putExtra("android.provider.extra.APP_PACKAGE", host.getPackageName());
				startActivity(intent);
			}
			else
			if (pageKey.equals("allowNotificationsFirst"))
				host.requestPermission(Manifest.permission.POST_NOTIFICATIONS);
			else
			if (pageKey.equals("seekInUse"))
				host.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			else
			if (pageKey.equals("seekAlways"))
				host.requestPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			else
			if (pageKey.equals("forceUpdate")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + ResortApp.packageName));
				intent.setPackage("com.android.vending");
				// The host's updateShown flag is cleared before the Play Store app is asked to
				// show this package.
				host.updateShown = false;
				host.startActivity(intent);
			}
			else
			if (pageKey.equals("privacyUpdate")) {
				final WebViewController fragment = WebViewController.newInstanceWithString(ResortApp.resortApi.getPrivacyPolicy(), "Privacy");
				host.showDialogWithBackStack(fragment, "privacyPopup");
			}

		super.onDismiss(dialog);
	}

	@Override
	public void onStart() {
		super.onStart();
		ResortApp.logScreenView("Action", pageSet.getString("name"));

		// The window is stretched to full screen with a transparent background, so the fragment's
		// own background image fills it.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getDialog().getWindow().setBackgroundDrawable(ResortApp.transparentDrawable);
	}
}
