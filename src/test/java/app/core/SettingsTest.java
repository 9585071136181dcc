/*
 * Robolectric tests that drive the settings page opened from the activity's options menu. They
 * check three things: a Metric units choice changes the conditions page's figures, the refresh
 * screen stores a picked Lifts interval and resets it, and a battery level picked on Track
 * Settings reaches LocationTracker. Each test starts the stub server, resets the settings it
 * touches, builds the activity and then works the UI through the tap, find, texts and settle
 * helpers of LiftsTest. Results are read back from the rendered row texts, from AppPreferences and
 * from LocationTracker.
 */
package app.core;

import static app.core.LiftsTest.find;
import static app.core.LiftsTest.settle;
import static app.core.LiftsTest.tap;
import static app.core.LiftsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;
import com.welriria.apis.TimePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** Issue 24: the Settings page of the overflow menu, its Units choice and its Refresh Settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class SettingsTest {
    /**
     * The running activity, taken from controller once setup has created and resumed it.
     */
    private TabViewController activity;
    /**
     * Kept so closeApp can take the same activity through pause, stop and destroy.
     */
    private ActivityController<TabViewController> controller;
    /**
     * AppPreferences holds the preferences of the first app this JVM made, the settings screen those
     * of this test's app: what the screen stores reaches AppPreferences, as in one process.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sameProcess =
            (stored, key) -> AppPreferences.putString(key, stored.getString(key, null));

    /**
     * The steps run in this order: the settings are reset and the bridge listener is registered
     * before the activity is built, so the first screen already sees the reset values.
     */
    @Before
    public void launch() throws Exception {
        StubServer.start();
        // The same method also runs after each test as an @After method; calling it here means
        // each test starts from these values even if an earlier class changed them.
        resetSettings();
        SharedPreferences screens = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A reference comparison: the bridge is only needed when the default preferences of this
        // test's application are a different object from AppPreferences.prefs. When they are the
        // same object, the screen's writes already land there.
        if (screens != AppPreferences.prefs) {
            // The listener is held in a field because SharedPreferences keeps registered listeners
            // only weakly.
            screens.registerOnSharedPreferenceChangeListener(sameProcess);
        }
        // setup() takes the activity through create, start and resume before the test touches it.
        controller = Robolectric.buildActivity(TabViewController.class).setup();
        activity = controller.get();
        settle();
    }

    /** The settings page listens to the preferences while it is resumed; closing the app ends that before later tests change them. */
    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    @After
    public void resetSettings() {
        // Puts back one starting value for every setting these tests change: units and stop logs
        // "0", a battery level of 0, a Lifts interval of -1, and non-metric units.
        AppPreferences.putString("pref_units", "0");
        AppPreferences.putString("pref_stoplogs", "0");
        LocationTracker.getInstance().minBatteryLevel = 0;
        AppPreferences.putRefreshInterval(-1L, "pref_refreshLifts");
        ConfigUtils.metricUnits = false;
    }

    @Test
    public void metricChosenInSettingsShowsOnTheConditionsPage() throws Exception {
        Fragment settings = settingsPage();
        choose(settings, "Units", "Metric");
        assertTrue(texts(settings.getView()).contains("Units|Units:  Metric|"));

        // Leaving the settings page first means the conditions page is built afresh and shows the
        // values converted by the new units choice.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        String conditions = ConditionsTest.conditionsPage(activity);
        assertTrue(conditions, conditions.contains("Snow Depth|Base|85 cm|Summit|140 cm|"));
        assertTrue(conditions, conditions.contains("Base|Temperature|-4.0 °C|Wind|10 km/h|"));
    }

    @Test
    public void refreshSettingsListTheResortsPagesAndKeepThePickedInterval() throws Exception {
        // With -1 stored for Lifts by resetSettings, the list is expected to show that row as "10
        // min". The pattern leaves every other row's value open with .* but fixes the order of the
        // rows.
        tap(find(settingsPage().getView(), "Refresh Settings"));
        settle();
        Fragment refresh = activity.fragmentManager.findFragmentById(R.id.fragmentContainer);
        String rows = texts(refresh.getView());
        assertTrue(rows, rows.matches("Conditions\\|.*Lifts\\|10 min\\|Events\\|.*Trails\\|.*Cams\\|.*Reset to Defaults\\|"));

        tap(find(refresh.getView(), "Lifts"));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 1 hour and 30 minutes gives 90 min, which is stored as 90 × 60000 = 5,400,000 ms.
        picker.hoursPicker.setValue(1);
        picker.minutesPicker.setValue(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(90 * 60000L, AppPreferences.getRefreshInterval("pref_refreshLifts"));
        assertTrue(texts(refresh.getView()).contains("Lifts|1 hr 30 min|"));

        // After Reset to Defaults, the Lifts interval must equal LiftStatus.refreshInterval rather
        // than the 90 minutes just picked.
        tap(find(refresh.getView(), "Reset to Defaults"));
        settle();
        assertEquals(LiftStatus.refreshInterval, AppPreferences.getRefreshInterval("pref_refreshLifts"));
    }

    @Test
    public void batteryLevelChosenInTrackSettingsReachesTheTracker() throws Exception {
        tap(find(settingsPage().getView(), "Track Settings"));
        settle();
        Fragment track = activity.fragmentManager.findFragmentById(R.id.fragmentContainer);
        choose(track, "Stop Tracking at Battery", "20 percent");
        assertTrue(texts(track.getView()).contains("Stop Tracking at Battery|Stop Tracking at Battery:  20 percent|"));
        // The tracker is only read after leaving the page. A delta of 0 demands exactly 0.2f,
        // which is "20 percent" as a fraction.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals(0.2f, LocationTracker.getInstance().minBatteryLevel, 0);
    }

    /** Taps the list setting with the given title and picks the choice from the list it opens. */
    private static void choose(Fragment page, String title, String choice) throws Exception {
        tap(find(page.getView(), title));
        settle();
        // The choice is found by its text inside the newest dialog's window. Its parent is taken
        // to be the list, so performItemClick can be given the row's own position; the row id
        // passed is 0.
        View picked = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), choice);
        AdapterView<?> choices = (AdapterView<?>) picked.getParent();
        choices.performItemClick(picked, choices.getPositionForView(picked), 0);
        settle();
    }

    /** The Settings page, opened from the overflow menu of the Home page. */
    private Fragment settingsPage() throws Exception {
        // A RoboMenuItem with the menu_preferences id stands in for the user picking that overflow
        // entry.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preferences));
        settle();
        // The page is whichever fragment fills fragmentContainer once the looper has settled.
        return activity.fragmentManager.findFragmentById(R.id.fragmentContainer);
    }
}
