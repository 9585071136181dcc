/*
 * Shows the leaderboard as a two-section list: one header row, then one row per entry of the
 * "leaderboard" array held by the CloudApi singleton. The user narrows the board by stat tab, by
 * interval tab (Custom, Day, Week, Month, Season), and by season and group from the options menu.
 * Each choice is stored in AppPreferences, and updateDateSpan writes the chosen range into the
 * CloudApi leaderboard parameters as start_date and end_date. Fetches go through CloudApi: on
 * resume when cached data is stale, on a group change and from refreshLeaders, while the broadcast
 * actions registered in onCreate deliver results to the receiver. onCreateView must run before the
 * menu and interval methods, since they use the tabs, text views and pickers it builds.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.welriria.SNOWKING.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.core.AccountManager;
import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.DateParser;
import app.core.CloudApi;
import app.core.ResortApp;
import app.core.ResortConfig;
import model.ConfigDictionary;
import model.JsonArray;
import dialog.AlertBuilder;
import app.dispatch.PromptDialogListener;
import androidx.core.internal.view.SupportMenu;
import model.DialogHolder;
import util.StringUtils;

public class LeaderboardFragment extends BaseListFragment {
	/**
	 * The order of these keys is relied on elsewhere: 0 and 1 gate the Vert tab, 4 the Days tab
	 * and 5 the Tracks tab, while 0 to 3 gate the four stat-mode menu items.
	 */
	public final static String[] statKeys = { "total_distance_vertical", "total_distance_surface", "speed_average", "speed_max", "total_days_skied", "total_tracks" };

	/**
	 * Labels parallel the first four statKeys entries, one array per unit system.
	 */
	public final static String[] imperialLabels = { "Vertical ft", "Surface mi", "Avg mph", "Max mph" };
	public final static String[] metricLabels = { "Vertical m", "Surface km", "Avg km/h", "Max km/h" };

	public final static SimpleDateFormat monthNameFormat = new SimpleDateFormat("LLLL");
	public final static SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMMM d");
	public final static SimpleDateFormat shortMonthDayFormat = new SimpleDateFormat("MMM d");

	// Views of interest
	public TabLayout intervalTabs;
	public TabLayout leaderTabs;
	public TextView intervalSpanText;
	public TextView groupNameText;

	public View popupView;
	public DatePicker startPicker;
	public DatePicker endPicker;
	/**
	 * Shared scratch calendar, reused by onCreateView to restore the pickers and by updateDateSpan
	 * to split today into day, weekday, month and year.
	 */
	public final GregorianCalendar calendar = new GregorianCalendar();

	public boolean viewReady;
	public String seasonYear;
	/**
	 * A tab index stays -1 when the resort's track stats lack the key that would create that tab.
	 */
	public int verticalTabIndex = -1;
	public int daysTabIndex = -1;
	public int tracksTabIndex = -1;

	/**
	 * The interval and stat tab listeners are the same class, told apart only by the second
	 * argument.
	 */
	public final LeaderboardSelectionListener intervalTabListener = new LeaderboardSelectionListener(this, 0);
	public final LeaderboardSelectionListener leaderTabListener = new LeaderboardSelectionListener(this, 1);
	public final ControllerBroadcastReceiver broadcastReceiver = new ControllerBroadcastReceiver(this, 0);
	public final ResultListener resultListener = new ResultListener(this, 1);

	// +--------------------------------------------------------------------------------------------+
	// | LIFE CYCLE
	// +--------------------------------------------------------------------------------------------+
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and flags are set before the base class builds the view.
		resID = R.layout.fragview_leader;
		isGrouped = true;
		footersEnabled(true);
		// A first start has no custom range stored yet (clearUnlisted writes it): it starts as today.
		if (AppPreferences.getDate("leadCustomStartDate") == null) {
			AppPreferences.putDate("leadCustomStartDate", new Date());
			AppPreferences.putDate("leadCustomEndDate", new Date());
		}

		// The list reacts to settings changes, auth changes and each leaderboard result or error
		// that CloudApi broadcasts.
		this.lFilter = new IntentFilter(SettingsFragment.SETTINGS_CHANGED_ACTION);
		this.lFilter.addAction(AccountManager.fireAuthChangedAction);

		this.lFilter.addAction(CloudApi.ACTION_LEADER_SUMMARY);
		this.lFilter.addAction(CloudApi.ACTION_LEADER_USER_INFO_UPDATED);
		this.lFilter.addAction(CloudApi.ACTION_LEADER_IMAGE_LOADED);
		this.lFilter.addAction(CloudApi.ACTION_LEAD_USER_UPDATED);
		this.lFilter.addAction(CloudApi.ACTION_LEAD_LOG_POSTED);
		this.lFilter.addAction(CloudApi.ACTION_LEADER_ERROR);
		this.lFilter.addAction(CloudApi.ACTION_LEADER_GROUPS_UPDATED);

		this.lReceiver = this.broadcastReceiver;

		// Results posted under this key by the leader detail page reach resultListener while this
		// fragment is at least created.
		this.getParentFragmentManager().setFragmentResultListener("LeaderDetailController", this, this.resultListener);
	}

	@Override
	public final void onResume() {
		super.onResume();
		this.showPrivacyAlerts();

		// Make sure the profile and groups are current
		CloudApi mgr = CloudApi.getInstance();
		if (mgr.lastSummaryFetch == null || System.currentTimeMillis() > (mgr.lastSummaryFetch.getTime() + 3600000L)) {
			// Group memberships are refetched when the last summary fetch is missing or more than
			// 3600000 ms (one hour) old.
			CloudApi.getInstance().fetchGroupMemberships(null);
		}

		// Make sure the leaderboard is current (we throttle updates to once per 2 hours)
		if (CloudApi.getInstance().lastLeaderboardFetch == null  || System.currentTimeMillis() > (CloudApi.getInstance().lastLeaderboardFetch.getTime() + 7200000L)) {
			CloudApi.getInstance().fetchLeaderboard();
		}
	}

	@Override
	public final void onStart() {
		super.onStart();

		// Report this screen view
		ResortApp.logScreenView("Activity", "Leaderboard");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Init tab view selectors
		this.intervalTabs = v.findViewById(R.id.intervalType);
		// Season is always the last interval tab; rebuildIntervalTabs later adds or strips the
		// four date tabs in front of it.
		TabLayout.Tab tabItem = this.intervalTabs.newTab();
		tabItem.setText("Season");
		this.intervalTabs.addTab(tabItem);

		// Create only the tabs for stats supported by this resort
		this.leaderTabs = (TabLayout) v.findViewById(R.id.leaderType);
		ConfigDictionary stats = ResortConfig.createDefaultTrackStats();
		// The Vert tab appears if either vertical or surface distance is tracked.
		if (stats.containsKey(LeaderboardFragment.statKeys[0]) || stats.containsKey(statKeys[1])) {
			this.verticalTabIndex = 0;
			tabItem = this.leaderTabs.newTab();
			tabItem.setText("Vert");
			this.leaderTabs.addTab(tabItem);
		}
		if (stats.containsKey(statKeys[4])) {
			// Days lands at index 0 when there is no Vert tab (-1 + 1) and at index 1 when there
			// is.
			this.daysTabIndex = this.verticalTabIndex + 1;
			tabItem = this.leaderTabs.newTab();
			tabItem.setText("Days");
			this.leaderTabs.addTab(tabItem);
		}
		if (stats.containsKey(LeaderboardFragment.statKeys[5])) {
			// Tracks follows whichever of Vert and Days are there.
			this.tracksTabIndex = this.leaderTabs.getTabCount();
			tabItem = this.leaderTabs.newTab();
			tabItem.setText("Tracks");
			this.leaderTabs.addTab(tabItem);
		}
		this.leaderTabs.addOnTabSelectedListener(this.leaderTabListener);
		// Mark the leaderboard tabs as thin so more will fit on screen
		LinearLayout ll = (LinearLayout) this.leaderTabs.getChildAt(0);
		ll = (LinearLayout) ll.getChildAt(0);
		// The tab strip is the TabLayout's first child, and its first child is the first tab view,
		// which gets wrap-content width and weight 0 instead of an equal share.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp.weight = 0;
		ll.setLayoutParams(lp);

		this.intervalSpanText = v.findViewById(R.id.intervalSpan);
		this.intervalSpanText.setOnClickListener(new IntervalSpanClickListener(this, 0));
		this.groupNameText = v.findViewById(R.id.groupName);

		// Setup date range picker
		this.popupView = inflater.inflate(R.layout.popup_dates, null);
		// The date popup is inflated once here, and its pickers are read later when the Custom
		// interval computes its range.
		this.popupView.findViewById(R.id.caption).setVisibility(View.GONE);
		this.startPicker = (DatePicker) this.popupView.findViewById(R.id.startPicker);
		this.endPicker = (DatePicker) this.popupView.findViewById(R.id.endPicker);
		// Both pickers are limited to the current season: start to end as returned by
		// buildSeasonForYear for the current year.
		DialogHolder season = ResortApp.resortApi.buildSeasonForYear(ResortApp.resortApi.currentYear);
		Date date = (Date) season.second;
		Date seasonStart = (Date) season.first;
		this.startPicker.setMinDate(seasonStart.getTime());
		this.startPicker.setMaxDate(date.getTime());
		this.endPicker.setMinDate(seasonStart.getTime());
		this.endPicker.setMaxDate(date.getTime());
		// The stored custom range is applied to the pickers. onCreate ensures both dates exist, so
		// setTime never gets a missing value on first start.
		date = AppPreferences.getDate("leadCustomStartDate");
		this.calendar.setTime(date);
		this.startPicker.updateDate(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH));
		date = AppPreferences.getDate("leadCustomEndDate");
		this.calendar.setTime(date);
		this.endPicker.updateDate(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH));
		// Only the start picker gets a change listener; the end picker is read only when the
		// Custom range is rebuilt.
		this.startPicker.setOnDateChangedListener(new PickerDateChangedListener(this));

		// Pick the tab and date range based on what the user last selected
		TabLayout.Tab tab = this.leaderTabs.getTabAt(AppPreferences.getIntWithDefault("leadSelectedOrder"));
		// The stored stat tab index is used as is, so it must still match the tabs created above.
		tab.select();
		// Rebuilding comes first because the season offset decides whether there are one or five
		// interval tabs, and selectIntervalTab maps mode 4 to the last of them.
		this.rebuildIntervalTabs();
		this.selectIntervalTab(AppPreferences.getIntWithDefault("leadSpanMode"));

		// Get the name of the current group
		CloudApi mgr = CloudApi.getInstance();
		// A group id with no cached group leaves the group name empty.
		ConfigDictionary group = mgr.findGroupById(mgr.groupId);
		this.groupNameText.setText(group != null ? group.getString("group_name") : null);

		// Set only after all tabs, pickers and texts exist.
		this.viewReady = true;
		return v;
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps repeated menu creation from duplicating the dynamic season and
		// group items added below.
		menu.clear();
		inflater.inflate(R.menu.leaderboard, menu);

		// Need to do this to make section dividers visible
		if(menu instanceof SupportMenu) {
			((SupportMenu) menu).setGroupDividerEnabled(true);
		} else {
			menu.setGroupDividerEnabled(true);
		}

		MenuItem modeMenuItem = menu.findItem(R.id.leaderMode);
		Menu subMenu = modeMenuItem.getSubMenu();

		// Show only the stats that are actually available
		ConfigDictionary available = ResortConfig.createDefaultTrackStats();
		// Each stat mode item is removed when the resort does not track its stat, so the remaining
		// item positions shift.
		if (!available.containsKey(LeaderboardFragment.statKeys[0])) {
			subMenu.removeItem(R.id.leaderModeVertical);
		}
		if (!available.containsKey(LeaderboardFragment.statKeys[1])) {
			subMenu.removeItem(R.id.leaderModeDistance);
		}
		if (!available.containsKey(LeaderboardFragment.statKeys[2])) {
			subMenu.removeItem(R.id.leaderModeAvgSpeed);
		}
		if (!available.containsKey(LeaderboardFragment.statKeys[3])) {
			subMenu.removeItem(R.id.leaderModeMaxSpeed);
		}
		// Exclusive checkable, so checking one mode unchecks the others.
		subMenu.setGroupCheckable(R.id.leaderModeGroup, true, true);

		// Remember the last mode the user selected
		if (0 < subMenu.size()) {
			// Need to reconcile the subMenu vs last preference...
			MenuItem item = subMenu.getItem(AppPreferences.getIntWithDefault("leadOrderMode"));
			// The stored mode is an item position taken from getOrder in onOptionsItemSelected,
			// and it is applied as a position among the items left after removals.
			item.setChecked(true);
		}

		// Remember the last season the user selected
		int configuredYears = ResortApp.resortApi.currentYear - ResortApp.resortApi.resort.getInt("leaderboardBaseYear");
		// Season choices appear only when the current year is past the base year. With base year B
		// and current year B+2, three items are added with ids 0, 1 and 2.
		if (0 < configuredYears) {
			int offset = subMenu.size();
			int year = ResortApp.resortApi.resort.getInt("leaderboardBaseYear");
			ArrayList<Integer> years = new ArrayList<Integer>(10);
			// Years run from newest to oldest, so the item id equals the season offset back from
			// the current year that updateDateSpan expects.
			for(int availableYear = ResortApp.resortApi.currentYear ; availableYear >= year ; --availableYear) {
				years.add(availableYear);
			}
			ConfigDictionary seasonLabels = ResortApp.resortApi.buildSeasonOptions(years, false);

			for(int idx=0 ; idx < seasonLabels.map.size() ; ++idx) {
				// The order starts after the mode items so the season entries follow them. The
				// labels are read by the string index matching the id.
				MenuItem item = subMenu.add(R.id.leaderCalendarGroup, idx, idx+offset, seasonLabels.getString(String.format("%d", idx)));
				if (idx == AppPreferences.getIntWithDefault("leadSeasonOffset")) {
					item.setChecked(true);
				}
			}
			subMenu.setGroupCheckable(R.id.leaderCalendarGroup, true, true);
		}

		modeMenuItem = menu.findItem(R.id.menu_leaderGroup);
		subMenu = modeMenuItem.getSubMenu();

		MenuItem item = subMenu.findItem(R.id.item_manage);
		Drawable image = ResortApp.getTintedDrawable(R.drawable.slider_horizontal_3, R.color.popupForegroundColor);
		item.setIcon(image);

		int count = CloudApi.getInstance().groupCache.items.size();
		if (0 < count) {
			int idx;

			// Id 0 stands for the public board; each group item uses its group_id as the item id,
			// which onOptionsItemSelected reads back.
			item = subMenu.add(R.id.leaderGroupList, 0, 0, "Public Leaderboard");
			item.setIcon(ResortApp.getTintedDrawable(R.drawable.person_3, R.color.popupForegroundColor));

			image = ResortApp.getTintedDrawable(R.drawable.person_2, R.color.popupForegroundColor);
			count = CloudApi.getInstance().groupCache.items.size();
			for(idx=0 ; idx < count ; ++idx) {
				ConfigDictionary group = (ConfigDictionary) CloudApi.getInstance().groupCache.get(idx);
				item = subMenu.add(R.id.leaderGroupList, group.getInt("group_id"), 0, group.getString("group_name"));
				item.setIcon(image);
			}
			subMenu.setGroupCheckable(R.id.leaderGroupList, true, true);

			// Select the current group in the list
			item = subMenu.findItem(CloudApi.getInstance().groupId);
			// groupId is 0 for the public board or a group id, so this finds the matching item
			// added above.
			item.setChecked(true);
		}
		this.host.applyOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		int groupId = item.getGroupId();
		// Menu groups are checked first; only the info item is matched by its own id.
		if (groupId == R.id.leaderModeGroup) {
			// Remember the order mode that was selected
			AppPreferences.putInt(item.getOrder(), "leadOrderMode");
			// Reload by selecting the first leaderboard tab
			this.leaderTabs.getTabAt(0).select();
			item.setChecked(true);
			return true;
		}
		// The item id is the season offset: 0 keeps the date tabs, and any other value leaves
		// Season as the only tab.
		if (groupId == R.id.leaderCalendarGroup) {
			// Remember the calendar position that was selected
			AppPreferences.putInt(itemId, "leadSeasonOffset");
			// Adjust and select our interval date span tab
			this.rebuildIntervalTabs();
			this.selectIntervalTab(4);
			// Adjust the date range of the interval
			this.updateDateSpan(4, itemId);
			item.setChecked(true);
			return true;
		}
		if (groupId == R.id.leaderGroupExtras) {
			GroupListController controller = new GroupListController();
			controller.args.putString("pageTitle", "Location Sharing");
			controller.sharingMode = false;
			this.host.pushController(controller, "User & Group Settings");
			return true;
		}
		if (groupId == R.id.leaderGroupList) {
			ConfigDictionary group = null;
			// Positive ids are groups; the public item's id 0 resets the group to 0 and clears the
			// name.
			if (0 < itemId) {
				group = CloudApi.getInstance().findGroupById(itemId);
				CloudApi.getInstance().groupId = itemId;
				this.groupNameText.setText(group != null ? group.getString("group_name") : null);
			} else {
				CloudApi.getInstance().groupId = 0;
				this.groupNameText.setText(null);
			}
			CloudApi.getInstance().fetchLeaderboard();
			item.setChecked(true);
			return true;
		}
		if (itemId == R.id.leaderInfo) {
			WebViewController webView = WebViewController.newInstance("file:///android_asset/help/Leaderboard.html", "Leaderboard");
			this.host.presentController(webView, "leaderInfo");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public final void showPrivacyAlerts() {
		boolean isAuthorized = AppPreferences.getBooleanPref("leaderConsentOK");
		// The change notice can show only when consent is given or there is no external user id;
		// otherwise the privacy notice is shown instead.
		if (isAuthorized || CloudApi.getInstance().userExternalId == null) {
			if (ResortApp.arAvailability == 17) {
				Date notifyDate = AppPreferences.getDate("leaderChangeFlaggedDate");
				// The notice shows only while notifyCount is below 4, and its OK listener receives
				// that count.
				if (!ConfigUtils.isSameDay(null, notifyDate)) {
					int notifyCount = AppPreferences.getIntWithDefault("leaderChangeFlaggedCount");
					if (notifyCount < 4) {
						AlertBuilder dialogBuilder = new AlertBuilder(this.host, R.style.DialogTheme).setTitle("Leaderboard Change");
						dialogBuilder.params.message = "Hello Skier. Moving forward, the public leaderboard will now display only 'Days Skied'.\n\n"
								+ "While 'Vertical Skied' and other stats will no longer appear on the public leaderboard, you can still track them within the app.\n\n"
								+ "Thanks, Example Mountain Resort.";
						dialogBuilder.setPositiveButton("OK", new FlagCountClickListener(notifyCount));
						this.host.showDialog(dialogBuilder.create(), "ConsentAlert", false, false);
					}
				}
			}
		} else {
			AlertBuilder dialogBuilder = new AlertBuilder(this.host, R.style.DialogTheme).setTitle("Your Privacy");
			dialogBuilder.params.message = "You have allowed the app to post your tracking statistics to the leaderboard. It will identify you by the Display Name you provided in your account, along with any picture you have provided.";
			// Both dialogs use the same "ConsentAlert" tag.
			dialogBuilder.setPositiveButton("OK", new PromptDialogListener(22));
			this.host.showDialog(dialogBuilder.create(), "ConsentAlert", false, false);
		}
	}

	@Override
	public final BaseRowHolder holderForType(int viewType) {
		// Every view type, header and leader rows alike, uses the same holder class.
		return new LeaderboardViewHolder(this);
	}

	@Override
	public final int numberOfSections() {
		return 2;
	}

	@Override
	public final int numberOfRowsInSection(int section) {
		int count = 0;

		// With no leaderboard info, both sections are empty.
		ConfigDictionary leaderboardInfo = (ConfigDictionary) CloudApi.getInstance().fallbackInfo;
		if (leaderboardInfo != null) {
			if (0 == section) {
				count = 1;
			} else {
				// Section 1 has one row per entry of the "leaderboard" array in that info.
				count = ((JsonArray) leaderboardInfo.get("leaderboard")).items.size();
			}
		}
		return count;
	}

	@Override
	public final String titleForFooterInSection(int section) {
		if (0 == section) {
			// A single space gives section 0 a footer, while section 1 gets null.
			return " ";
		}
		return null;
	}

	@Override
	public final void tappedAt(IndexPath indexPath) {
		if (0 == indexPath.section) {
			// Tapping the header opens account management only when useCloud is false; other taps
			// do nothing.
			if (!ResortApp.useCloud) {
				AccountManager.getInstance().showManageAccount(this.host, false);
			}
		}
	}

	public final void rebuildIntervalTabs() {
		// The listener is detached during the rebuild so adding or removing tabs does not reach
		// the interval handler, then reattached at the end.
		this.intervalTabs.removeOnTabSelectedListener(this.intervalTabListener);

		if (0 != AppPreferences.getIntWithDefault("leadSeasonOffset")) {
			// Interval selector needs to show Season tab (only)
			if (5 == this.intervalTabs.getTabCount()) {
				// With five tabs, removing index 0 four times drops Custom, Day, Week and Month,
				// leaving only Season. The indicator becomes transparent and the strip is
				// disabled.
				this.intervalTabs.removeTabAt(0);
				this.intervalTabs.removeTabAt(0);
				this.intervalTabs.removeTabAt(0);
				this.intervalTabs.removeTabAt(0);
				this.intervalTabs.setSelectedTabIndicatorColor(Color.parseColor("#00FFFFFF"));
				this.intervalTabs.setEnabled(false);
			}
		} else if (1 == this.intervalTabs.getTabCount()) {
			// Interval selector needs to show Date tabs
			TabLayout.Tab tabItem = this.intervalTabs.newTab();
			tabItem.setText("Custom");
			// Insert positions 0 to 3 put the date tabs before Season. The count is at least 1
			// here, so none of the new tabs is selected.
			this.intervalTabs.addTab(tabItem, 0, this.intervalTabs.getTabCount() == 0);
			tabItem = this.intervalTabs.newTab();
			tabItem.setText("Day");
			this.intervalTabs.addTab(tabItem, 1, this.intervalTabs.getTabCount() == 0);
			tabItem = this.intervalTabs.newTab();
			tabItem.setText("Week");
			this.intervalTabs.addTab(tabItem, 2, this.intervalTabs.getTabCount() == 0);
			tabItem = this.intervalTabs.newTab();
			tabItem.setText("Month");
			this.intervalTabs.addTab(tabItem, 3, this.intervalTabs.getTabCount() == 0);
			this.intervalTabs.setSelectedTabIndicatorColor(ResortApp.instance.getColor(R.color.themeColor));
			this.intervalTabs.setEnabled(true);
		}
		this.intervalTabs.addOnTabSelectedListener(this.intervalTabListener);
	}

	public final void selectIntervalTab(int idx) {
		if (idx == 4) {
			// Mode 4 means Season, which is always the last tab, at index 0 with one tab or index
			// 4 with five.
			idx = this.intervalTabs.getTabCount() - 1;
			TabLayout.Tab tabItem = this.intervalTabs.getTabAt(idx);
			tabItem.select();
			if (0 != AppPreferences.getIntWithDefault("leadSeasonOffset")) {
				tabItem.setText(StringUtils.concat(new StringBuilder(), this.seasonYear, " Season"));
			} else {
				// Reset to the default "Season" title
				tabItem.setText("Season");
			}
		} else {
			// Other modes are used directly as tab indexes: 0 Custom, 1 Day, 2 Week, 3 Month.
			TabLayout.Tab tabItem = this.intervalTabs.getTabAt(idx);
			tabItem.select();
		}
	}

	public final void updateDateSpan(int mode, int offset) {
		Date startDate = null;
		Date endDate = null;
		Date date;
		GregorianCalendar calendar;

		// Determine the selected season year
		int year = ResortApp.resortApi.currentYear - offset;
		// The offset counts seasons back from the current year and is clamped at the leaderboard
		// base year.
		if (year < ResortApp.resortApi.resort.getInt("leaderboardBaseYear")) {
			year = ResortApp.resortApi.resort.getInt("leaderboardBaseYear");
		}
		// Outside the southern hemisphere the label reads like a season spanning two years. For a
		// year ending in 24, year minus 1999 ends in 25, giving "year-25".
		int fromYearOffset = year - 1999;
		this.seasonYear = String.format("%d", year);
		if (!ResortApp.resortApi.southernHemisphere) {
			this.seasonYear += String.format("-%d", fromYearOffset);
		}

		if (mode == 4) {
			// Get the selected season's dates
			DialogHolder season = ResortApp.resortApi.buildSeasonForYear(year);
			startDate = (Date) season.first;
			endDate = (Date) season.second;
			// The span text shows the season label only for the current season; for a past season
			// the tab title carries it instead.
			this.intervalSpanText.setText(0 == offset ? this.seasonYear : "");
		} else {
			date = new Date();
			calendar = this.calendar;
			// Day, Week and Month are all measured from today.
			calendar.setTime(date);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			int month = calendar.get(Calendar.MONTH);
			int monthNumber = month + 1;
			year = calendar.get(Calendar.YEAR);
			SimpleDateFormat formatter = LeaderboardFragment.shortMonthDayFormat;
			switch (mode) {
			case 1:
				startDate = ConfigUtils.makeDate(day, monthNumber, year);
				endDate = startDate;
				this.intervalSpanText.setText(LeaderboardFragment.monthDayFormat.format(startDate));
				break;
			case 2:
				// DAY_OF_WEEK is 1 for Sunday, so the week starts on Sunday. For a Wednesday the
				// 10th, dayOfWeek is 4, so the range runs from the 7th to the 13th.
				day -= dayOfWeek - 1;
				startDate = ConfigUtils.makeDate(day, monthNumber, year);
				endDate = ConfigUtils.makeDate(day + 6, monthNumber, year);
				this.intervalSpanText.setText(formatter.format(startDate)+"-"+formatter.format(endDate));
				break;
			case 3:
				date = ConfigUtils.makeDate(1, monthNumber, year);
				startDate = date;
				// month is zero-based, so month + 2 is next month's one-based number. The first of
				// next month minus one day is the last day of this month.
				endDate = new Date(ConfigUtils.makeDate(1, month + 2, year).getTime() - ResortApp.dayMillis);
				this.intervalSpanText.setText(LeaderboardFragment.monthNameFormat.format(date));
				break;
			case 0:
				// DatePicker months are zero-based, hence the +1 to match makeDate.
				startDate = ConfigUtils.makeDate(this.startPicker.getDayOfMonth(), this.startPicker.getMonth() + 1, this.startPicker.getYear());
				endDate = ConfigUtils.makeDate(this.endPicker.getDayOfMonth(), this.endPicker.getMonth() + 1, this.endPicker.getYear());
				this.intervalSpanText.setText(StringUtils.concat(" ", formatter.format(startDate), "-", formatter.format(endDate), " "));
			}
		}

		// Only Custom gets the value color and rounded background, marking the span as tappable to
		// open the range picker.
		if (0 == mode) {
			this.intervalSpanText.setTextColor(ResortApp.instance.getColor(R.color.valueColor));
			this.intervalSpanText.setBackground(ResortApp.instance.getDrawable(R.drawable.roundedbackground5));
		} else {
			this.intervalSpanText.setTextColor(Color.BLACK);
			this.intervalSpanText.setBackground(null);
		}
		// The range is only stored in the shared parameters here; a fetch must follow for it to
		// take effect.
		CloudApi.getInstance().leaderboardParams.put(DateParser.format(startDate), "start_date");
		CloudApi.getInstance().leaderboardParams.put(DateParser.format(endDate), "end_date");
	}

	/** Fetches the leaderboard anew (a leader's detail page closed). */
	public final void refreshLeaders() {
		CloudApi.getInstance().fetchLeaderboard();
	}
}
