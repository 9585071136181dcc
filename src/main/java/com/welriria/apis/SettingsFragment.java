/*
 * Shows one preference screen of the app's settings, chosen by the "prefType" argument, which
 * names both the XML resource and the nested screen key, and removes entries that do not apply to
 * this resort or device. Clicks open sub-screens, a time picker or system pages, while
 * shared-preference changes refresh summaries and mark the fragment dirty. The change listener
 * lives from onResume to onPause, and onStop applies pending changes to units, storage and
 * tracking and broadcasts SETTINGS_CHANGED_ACTION. The main screen also listens for profile
 * updates from onCreatePreferences until onDestroy.
 */
package com.welriria.apis;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AccountManager;
import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.LocationTracker;
import app.core.ResortApp;
import app.dispatch.BaseMainActivity;
import model.JsonArray;
import model.ConfigDictionary;
import com.google.android.gms.common.GoogleApiAvailability;
import prefs.DividerDecoration;
import prefs.PreferenceListFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView.LayoutManager;
import util.StringUtils;

import com.welriria.SNOWKING.R;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Built from the package name plus ".settingsChanged" and sent from onStop after any change.
	 */
	public static final String SETTINGS_CHANGED_ACTION = StringUtils.concat(new StringBuilder(), ResortApp.packageName, ".settingsChanged");
	/**
	 * Parallel to REFRESH_PREF_KEYS: the refresh key at index i belongs to the controller at index
	 * i, so both arrays must keep the same order and length.
	 */
	public static final String[] CONTROLLER_NAMES = { "ConditionsViewController", "LiftsViewController", "EventViewController", "DealViewController", "ParkingViewController", "PhotoViewController", "TrailViewController", "CamViewController" };
	public static final String[] REFRESH_PREF_KEYS = { "pref_refreshConditions", "pref_refreshLifts", "pref_refreshEvents", "pref_refreshDeals", "pref_refreshParking", "pref_refreshPhotos", "pref_refreshTrails", "pref_refreshCams" };

	public BaseMainActivity host;
	public Resources resources;
	public String prefType;
	public int storageNamesRes, storageValuesRes;
	public Bundle arguments;
	/**
	 * Refresh key set just before a time picker is shown, naming the preference that dialog
	 * belongs to.
	 */
	public String pendingPrefKey;
	/**
	 * Storage choice read when the screen was built; onStop compares the current value with it to
	 * detect a switch.
	 */
	public int initialStorageOption;
	/**
	 * Set by onSharedPreferenceChanged for preferences on this screen and cleared once onStop has
	 * applied the changes.
	 */
	public boolean settingsChanged = false;
	public final ControllerBroadcastReceiver prefsReceiver = new ControllerBroadcastReceiver(this, 10);
	public final TimeSetListener timeListener = new TimeSetListener(this);

	/**
	 * The Bundle is attached before it is filled, which works because the fragment keeps that same
	 * Bundle object; the "Settings" page title is replaced by the screen's own title in
	 * onCreatePreferences.
	 */
	public static SettingsFragment newInstance( String prefType ) {

		SettingsFragment	fragment = new SettingsFragment();
		Bundle				args = new Bundle();

		fragment.setArguments(args);
		args.putString("prefType", prefType);
		args.putString("pageTitle", "Settings");

		return fragment;
	}

	@Override
	public final void onCreatePreferences() {

		this.host = (BaseMainActivity)this.getActivity();
		this.arguments = this.getArguments();
		this.prefType = this.arguments.getString("prefType");
		this.resources = this.getResources();

		// The XML resource shares its name with prefType, so "preferences_track" loads the xml
		// resource of that name and then the screen keyed "preferences_track" inside it.
		int	xml = this.resources.getIdentifier(this.prefType, "xml", ResortApp.packageName);

		// Inflate the XML and install the nested screen whose key is the prefType
		String					rootKey = this.prefType;
		PreferenceManager	manager = this.getPreferenceManager();

		// Inflation needs the preference manager the base fragment creates, so this method must
		// run after the base onCreate.
		if ( manager == null )
			throw new RuntimeException("This should be called after super.onCreate.");

		PreferenceScreen	inflated = manager.inflateFromResource(this.requireContext(), xml, null);
		Preference			root = inflated;

		// The key must name a PreferenceScreen inside the inflated XML; no match or any other
		// preference type throws.
		if ( rootKey != null ) {

			root = inflated.findPreference(rootKey);

			if ( !(root instanceof PreferenceScreen) )
				throw new IllegalArgumentException(String.join("", "Preference object with key ",
																							rootKey, " is not a PreferenceScreen"));
		}

		PreferenceScreen	screen = (PreferenceScreen)root;
		PreferenceGroup		current = this.getPreferenceScreen();

		// The screen is swapped only when it differs: the old one is detached, and if
		// initialization already finished a bind message (what 1) is queued, unless one is already
		// pending, so repeated calls bind once.
		if ( screen != current ) {

			if ( current != null )
				current.onDetached();

			this.setPreferenceScreen(screen);
			this.havePrefs = true;

			if ( this.initDone ) {

				Handler	bindHandler = this.handler;

				if ( !bindHandler.hasMessages(1) )
					bindHandler.obtainMessage(1).sendToTarget();
			}
		}

		// Paired with the unregister in onDestroy, which makes the same prefType test.
		if ( this.prefType.equals("preferences_main") )
			ResortApp.localBroadcaster.registerReceiver(this.prefsReceiver, new IntentFilter(AccountManager.profileUpdatedAction));

		this.getPreferenceScreen().getSharedPreferences();

		PreferenceScreen	prefScreen = this.getPreferenceScreen();

		this.arguments.putString("pageTitle", prefScreen.getTitle().toString());

		if ( this.prefType.equals("preferences_main") ) {

			// Resorts without seasons lose the season choice.
			if ( !ResortApp.resortApi.hasSeasons ) {

				Preference preference = prefScreen.findPreference("pref_season");

				if ( preference != null )
					preference.getParent().removePreference(preference);
			}
		}
		else if ( this.prefType.equals("preferences_track") ) {

			// Any Google Play services status other than success removes the cloud storage entry,
			// which populateStorageOptions then finds missing and skips.
			if ( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ResortApp.appContext,
																  GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) != 0 ) {
				Preference preference = prefScreen.findPreference("pref_useCloud");

				if ( preference != null )
					preference.getParent().removePreference(preference);
			}

			this.populateStorageOptions();

			// The Strava connection entry stays only in debug mode.
			if ( !ResortApp.debugMode ) {
				Preference preference = prefScreen.findPreference("pref_stravaconnect");

				if ( preference != null )
					preference.getParent().removePreference(preference);
			}
		}
		else if ( this.prefType.equals("preferences_refresh") ) {

			// Drop refresh settings for views this resort doesn't show
			for ( int i = 0, exists; i < CONTROLLER_NAMES.length; i++ ) {

				// A refresh key survives only if some view item names its controller, e.g. a
				// resort with no ParkingViewController item loses pref_refreshParking.
				exists = 0;

				ArrayList<ConfigDictionary>	items;

				// When arAvailability is 11 the view items come from the MountainViews config
				// item, otherwise from the resort's master views.
				if ( ResortApp.arAvailability == 11 )
					items = ((JsonArray)((ConfigDictionary)ConfigUtils.getConfigItem(null, "MountainViews")).get("viewItems")).items;
				else
					items = ((JsonArray)ResortApp.resortApi.masterViews.get("viewItems")).items;

				for ( ConfigDictionary item : items ) {

					// The i-th key's summary is redrawn once per item examined, before the match
					// is known.
					this.updateRefreshSummary(REFRESH_PREF_KEYS[i]);

					if ( item.getString("controllerName").equals(CONTROLLER_NAMES[i]) ) {

						exists = 1;
						break;
					}
				}

				if ( exists == 0 )
					prefScreen.removePreference(this.findPreference(REFRESH_PREF_KEYS[i]));
			}
		}

		this.initialStorageOption = AppPreferences.getNumericStringPrefIntValue("pref_useCloud");
	}

	/**
	 * Logs a screen view for the listed top-level entries, then acts on the key. It returns true
	 * after opening a sub-screen, the time picker, the system app page or the Strava page, and
	 * false for every other key, the notifications page included.
	 */
	@Override
	public final boolean onPreferenceTreeClick(Preference preference) {

		String key = preference.getKey();

		if ( key.equals("preferences_track") || key.equals("pref_units") || key.equals("pref_season") ||
			 key.equals("pref_notifications") || key.equals("pref_analytics") ||
			 key.equals("pref_refreshDefaults") || key.equals("pref_system") )

			ResortApp.logScreenView("Action", String.format("Settings: %s", preference.getTitle()));

		int i;

		if ( key.equals("pref_manageAccount") ) {

			AccountManager.getInstance().showManageAccount(this.host, true);
		}
		else if ( key.equals("pref_notifications") ) {

			BaseListFragment	push = PushViewController.newInstance(null);

			push.args.putBoolean("hideHeader", true);

			this.host.showFragment(push);

			return false;
		}
		else if ( key.equals("pref_useCloud") ) {

			this.populateStorageOptions();

			return false;
		}
		else if ( key.equals("preferences_track") ) {

			this.host.showFragment(newInstance(key));

			return true;
		}
		else if ( key.equals("preferences_refresh") ) {

			this.host.showFragment(newInstance(key));

			return true;
		}
		else if ( key.equals("pref_refreshConditions") ||
					key.equals("pref_refreshLifts") ||
					key.equals("pref_refreshEvents") ||
					key.equals("pref_refreshDeals") ||
					key.equals("pref_refreshParking") ||
					key.equals("pref_refreshPhotos") ||
					key.equals("pref_refreshTrails") ||
					key.equals("pref_refreshCams") ) {

			// Intervals are stored in milliseconds, turned into whole minutes and split for the
			// picker, e.g. 5,400,000 ms is 90 minutes, shown as 1 hour 30 minutes.
			i = (int)(AppPreferences.getRefreshInterval(key) / 60000L);

			Dialog	dialog = new TimePickerDialog(this.host, this.timeListener, i / 60, i % 60, preference.getTitle());

			this.pendingPrefKey = key;

			dialog.show();

			return true;
		}
		else if ( key.equals("pref_refreshDefaults") ) {

			for ( String ref : REFRESH_PREF_KEYS ) {

				// -1 is stored for every refresh key, then each summary is redrawn from what
				// getRefreshInterval now returns.
				AppPreferences.putRefreshInterval(-1L, ref);

				this.updateRefreshSummary(ref);
			}

			return false;
		}
		else if ( key.equals("pref_system") ) {

			Intent appIntent = new Intent();
			appIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");

			// Opens the system app-details page for this package.
			appIntent.setData(Uri.fromParts("package", ResortApp.packageName, null));
			this.startActivity(appIntent);

			return true;
		}
		else if ( key.equals("pref_stravaconnect") ) {

			Fragment	strava = new StravaFragment();
			Bundle		args = new Bundle();

			strava.setArguments(args);
			args.putString("pageTitle", "Strava");

			this.host.showFragment(strava);

			return true;
		}

		return false;
	}

	/**
	 * Fills the storage list from one of two array pairs: the plain set while the stored choice is
	 * 0 and the GD set for any other value. The choice is re-read on each call, so the entries
	 * follow the current setting.
	 */
	public final void populateStorageOptions() {

		ListPreference	mgr = (ListPreference)this.findPreference("pref_useCloud");

		// Without Google Play services the choice was taken off the screen: nothing to fill in.
		if ( mgr == null )
			return;

		if ( AppPreferences.getNumericStringPrefIntValue("pref_useCloud") == 0 ) {

			this.storageNamesRes = R.array.storageNames;
			this.storageValuesRes = R.array.storageValues;
		}
		else {
			this.storageNamesRes = R.array.storageNamesGD;
			this.storageValuesRes = R.array.storageValuesGD;
		}

		mgr.setEntries(mgr.getContext().getResources().getTextArray(this.storageNamesRes));
		mgr.setEntryValues(mgr.getContext().getResources().getTextArray(this.storageValuesRes));
	}

	/**
	 * On the main screen only: a signed-in user who needs no email verification sees their display
	 * name, and anyone else sees the not-signed-in text.
	 */
	public final void updateAccountSummary() {

		if ( this.prefType.equals("preferences_main") ) {

			Preference	preference = this.findPreference("pref_manageAccount");

			if ( (AccountManager.getInstance().getUid() != null) &&
				 !AccountManager.getInstance().needsEmailVerification() ) {

				preference.setSummary("Manage Profile:   Signed in as " + 
				AccountManager.getInstance().profile.getString("display_name"));
			}
			else
				preference.setSummary("Profile & Account:  not signed in");
		}
	}

	/**
	 * Writes a refresh key's interval as its summary on the refresh screen: 45 minutes gives "45
	 * min", 120 gives "2 hr", 90 gives "1 hr 30 min". Keys outside REFRESH_PREF_KEYS are left
	 * alone. The return value only tells whether this screen has the preference, and
	 * onSharedPreferenceChanged uses it as its gate.
	 */
	public final boolean updateRefreshSummary( String prefKey ) {

		Preference preference = this.findPreference(prefKey);

		if ( (preference != null) && this.prefType.equals("preferences_refresh") ) {

			for ( String ref : REFRESH_PREF_KEYS ) {

				if ( prefKey.equals(ref) ) {

					int total = (int)(AppPreferences.getRefreshInterval(prefKey) / 60000L);
					int hours, minutes;
					String summary = null;

					if ( (hours = total / 60) == 0 )
						     summary = String.format("%d min", total % 60);
					else if ( (minutes = total % 60) == 0 )
					         summary = String.format("%d hr", hours);
					else
					  summary = String.format("%d hr %d min", hours, minutes);

					preference.setSummary(summary);
					break;
				}
			}
		}

		return (preference != null);
	}

	@Override
	public final void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {

		// Empties the options menu for this screen; setHasOptionsMenu in onCreateView makes this
		// run.
		menu.clear();
	}

	@Override
	public final View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		view.setBackgroundColor(ResortApp.instance.getColor(android.R.color.background_light));

		// Install the list divider and let the list re-measure its decorations
		Drawable			divider = ResortApp.instance.getDrawable(R.drawable.divider_listrow);
		// The divider height is the drawable's intrinsic height, or 0 when it is missing.
		// Decorations already attached are invalidated and laid out again so the new size takes
		// effect, which is refused during a layout or scroll.
		DividerDecoration	decoration = this.dividerDecoration;

		if ( divider != null )
			decoration.dividerHeight = divider.getIntrinsicHeight();
		else
			decoration.dividerHeight = 0;

		decoration.divider = divider;

		RecyclerView	list = decoration.fragment.list;

		if ( list.getItemDecorationCount() != 0 ) {

			LayoutManager	layout = list.getLayoutManager();

			if ( layout != null )
				layout.assertNotInLayoutOrScroll("Cannot invalidate item decorations during a scroll or layout");

			list.invalidateItemDecorations();
			list.requestLayout();
		}

		TypedValue typedValue = new TypedValue();

		// Top padding equals the theme's action bar height, or 96 pixels if the theme does not
		// define it, so the list starts below the bar.
		view.setPadding(0,
					  this.host.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true) ?
					  TypedValue.complexToDimensionPixelSize(typedValue.data, this.resources.getDisplayMetrics()) : 96,
					  0, 0);
		this.setHasOptionsMenu(true);

		return view;
	}

	@Override
	public final void onDestroy() {

		if ( this.prefType.equals("preferences_main") )
			ResortApp.localBroadcaster.unregisterReceiver(this.prefsReceiver);

		super.onDestroy();
	}

	@Override
	public final void onPause() {

		// Removal here mirrors registration in onResume, so changes are heard only while the
		// screen is resumed.
		this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		super.onPause();
	}

	@Override
	public final void onResume() {

		super.onResume();

		this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Summaries are redrawn on each resume so they show values changed while the screen was
		// away.
		if ( this.prefType.equals("preferences_main") ) {

			this.updateAccountSummary();
			this.updateListSummary("pref_units");
			this.updateListSummary("pref_season");
			this.updateListSummary("pref_analytics");
		}
		else if ( this.prefType.equals("preferences_track") ) {

			this.updateListSummary("pref_useCloud");
			this.updateListSummary("pref_stoplogs");
			this.updateListSummary("pref_suspend");
			this.updateListSummary("pref_replayrate");
		}
	}

	@Override
	public final void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {

		// Only keys with a preference on this screen mark the settings dirty and refresh their
		// list summary.
		if ( this.updateRefreshSummary(key) ) {
			this.settingsChanged = true;
			this.updateListSummary(key);
		}
	}

	@Override
	public final void onStart() {

		super.onStart();

		if ( this.prefType.equals("preferences_main") )
			ResortApp.logScreenView("Action", "Settings");
	}

	@Override
	public final void onStop() {

		// Nothing is applied unless a change was seen; the main screen reapplies the units choice,
		// where 1 means metric, and the track screen handles storage and logging.
		if ( this.settingsChanged ) {

			if ( this.prefType.equals("preferences_main") )
				ConfigUtils.metricUnits = AppPreferences.getNumericStringPrefIntValue("pref_units") == 1;
			else if ( this.prefType.equals("preferences_track") ) {

				int setting = AppPreferences.getNumericStringPrefIntValue("pref_useCloud");

				if ( this.initialStorageOption != setting ) {

					// On a switch to a nonzero storage option the app is marked loaded and a cloud
					// first-run flag is set before tracking is updated and storage switched.
					if ( setting != 0 ) {

						ResortApp.loaded = true;

						AppPreferences.putBoolean("cloudFirstRun", true);
					}

					LocationTracker.getInstance().updateTracking(20);

					ResortApp.switchStorage(setting);
				}

				LocationTracker	tracker = LocationTracker.getInstance();
				int				stopLogs = AppPreferences.getNumericStringPrefIntValue("pref_stoplogs");

				// The saved stop-logs value is used as an index into MIN_BATTERY_LEVELS, so stored
				// values must stay inside that array.
				tracker.stopLogsDelay = LocationTracker.MIN_BATTERY_LEVELS[stopLogs];
				tracker.applyStopLogs();
			}

			// Every screen broadcasts the change, then clears the flag so later stops do nothing
			// until another change is seen.
			ResortApp.broadcastAction(SETTINGS_CHANGED_ACTION);

			this.settingsChanged = false;
		}

		super.onStop();
	}

	/**
	 * Summary reads "Title:  entry", with the title string chosen by key and the list's selected
	 * entry after it; lists with no entries are left untouched.
	 */
	public final void updateListSummary( String key ) {

		Preference	control = this.findPreference(key);

		if ( control instanceof ListPreference ) {

			ListPreference	preference = (ListPreference)control;

			if ( preference.getEntries().length > 0 ) {

				int	res = key.equals("pref_units") ?		  R.string.prefUnitTitle :
						  key.equals("pref_season") ?		  R.string.prefSeasonTitle :
						  key.equals("pref_analytics") ?	  R.string.prefAnalyticsTitle :
						  key.equals("pref_useCloud") ?		  R.string.prefStorageTitle :
						  key.equals("pref_stoplogs") ?		  R.string.prefLogBatteryTitle :
						  key.equals("pref_suspend") ?		  R.string.prefLogSuspendTitle :
						  key.equals("pref_replayrate") ?	  R.string.prefReplayRateTitle :
						  key.equals("pref_stravaconnect") ?  R.string.prefStravaTitle : 0;

				control.setSummary(String.format("%s:  %s",
										  this.resources.getString(res),
										  preference.getEntry()));
			}
		}
	}

	/** SETTINGS_CHANGED_ACTION under the shell's name. */
	public static final String settingsChangedAction = SETTINGS_CHANGED_ACTION;
}
