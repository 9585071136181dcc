/*
 * Robolectric tests of GPS tracking, driving it through the My Tracks switch, through
 * LocationTracker.updateTracking, through a suspended-tracking notification's Stop action and
 * through the permission flow. Fake GPS fixes are pushed through the shadow LocationManager along
 * two lift-and-run cycles built from the position constants. The tests then check the day log that
 * TrackLogManager keeps: its runs, vertical drop and distance, and that it is read back after the
 * in-memory state is cleared. Each test clears the LocationTracker singleton and the log manager,
 * widens the resort season around the current time and builds the activity. startedService turns
 * the intent a test caused into a running LocationService, which stop destroys afterwards.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.startup.InitializationProvider;

import com.welriria.activity.TabViewController;
import com.welriria.apis.TrackViewController;
import com.welriria.app.LocationService;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import model.ConfigDictionary;
import model.JsonArray;
import server.StubServer;

/**
 * GPS tracking: the Tracking row of My Tracks starts and stops it, LocationService records a day
 * fed through the device's LocationManager, and the day's log is computed and kept.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /** A day at the resort: up Summit Express (its base and top in Lifts.plist), down a run to a little west of its base, twice. */
    static final double BASE_LAT = 44.2710, TOP_LAT = 44.2800, LIFT_LON = -71.2990, TOP_LON = -71.2850, RUN_LON = -71.3010;
    /** Summit Express rises 520 m to its top at 2450 m. */
    static final double BASE_ALT = 1930, TOP_ALT = 2450;
    /**
     * Fixes per leg. A day is 2 cycles of a lift leg and a run leg, so 4 × 40 = 160 fixes are fed
     * in all.
     */
    static final int LEG = 40;

    private Application app;
    private ActivityController<TabViewController> activity;
    /**
     * Stays null unless a test calls startedService, so stop only destroys a service that was
     * built.
     */
    private ServiceController<LocationService> service;

    @Before
    public void launch() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Dropping the singleton makes the next getInstance() build a tracker that holds no
        // earlier test's mode or track.
        LocationTracker.instance = null;
        activity = Robolectric.buildActivity(TabViewController.class).setup();
        TrackLogManager.reset();
        // Logs are kept only inside the season: the test's resort is open all year.
        ResortApp.resortApi.currentSeason.first = new Date(System.currentTimeMillis() - ResortApp.dayMillis);
        // The season runs from one day before now to one day after, so a log made now falls inside
        // it.
        ResortApp.resortApi.currentSeason.second = new Date(System.currentTimeMillis() + ResortApp.dayMillis);
        // The fed fixes are older than the idle limit: no idle suspension while they come in.
        AppPreferences.putString("pref_suspend", "4");
    }

    @After
    public void stop() {
        if (service != null) {
            // Destroying the service ends its work before the next test builds new singletons.
            service.destroy();
        }
        StubServer.stop();
    }

    @Test
    public void aFedDayGivesItsRunsVerticalAndDistance() throws Exception {
        // Granting fine location first lets the switch start tracking directly, without the
        // request flow that the permission test covers.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SwitchCompat tracking = trackingSwitch();
        tracking.performClick();
        idle();
        // startedService must run before this check, since the foreground notification exists only
        // once the service has been created and started from the intent.
        assertEquals(".tracking", shadowOf(startedService()).getLastForegroundNotification().getChannelId());

        feedDay();
        tracking.performClick();
        idle();
        // The second click must bring the mode back to 0 and stop the service.
        assertEquals(0, LocationTracker.getInstance().trackingMode);
        assertNotNull(shadowOf(app).getNextStoppedService());
        ConfigDictionary log = TrackLogManager.INSTANCE.getCachedLog(TrackLogManager.fileNameFor(new Date()));
        JsonArray runs = (JsonArray) log.get("logRuns");
        assertEquals(2, runs.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("Summit Express", ((ConfigDictionary) runs.getDictionary(i).get("tracklift")).getString("name"));
        }
        // Two rides of 2450 − 1930 = 520 m give a drop of 1040 m, within 1 m.
        assertEquals(2 * (TOP_ALT - BASE_ALT), log.getDouble("logDrop"), 1);
        // The expected distance is the straight 3D length of the run leg, twice. North is the
        // 0.009° latitude span scaled by magneticOffset. East is the 0.016° longitude span from
        // TOP_LON to RUN_LON × 111111 ≈ 1777.8 m. Vertical is 520 m.
        double north = (TOP_LAT - BASE_LAT) * ResortApp.resortApi.magneticOffset, east = (TOP_LON - RUN_LON) * 111111.0;
        assertEquals(2 * Math.sqrt(north * north + east * east + (TOP_ALT - BASE_ALT) * (TOP_ALT - BASE_ALT)), log.getDouble("logDistance"), 1);
    }

    @Test
    public void theDayLogIsReadBackAfterARestart() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Tracking is turned on without the UI. Mode 4 is the value the other tests see once
        // tracking is on, and updateTracking(20) ends it, so by then the day's file must be in
        // ResortApp.cacheDir.
        LocationTracker.getInstance().updateTracking(4);
        startedService();
        feedDay();
        LocationTracker.getInstance().updateTracking(20);
        String name = TrackLogManager.fileNameFor(new Date());
        assertTrue(new File(ResortApp.cacheDir, name).isFile());

        // A new process: nothing in memory, the stored day log read again.
        LocationTracker.instance = null;
        // These two lines clear the in-memory state, and refreshSelection is then expected to load
        // the day back. The track must hold 2 × 40 × 2 − 3 = 157 points, three fewer than the 160
        // fixes fed, and the cached log must hold both runs.
        TrackLogManager.reset();
        StorageMode.refreshSelection();
        assertEquals(2 * LEG * 2 - 3, LocationTracker.getInstance().track.size());
        assertEquals(2, ((JsonArray) TrackLogManager.INSTANCE.getCachedLog(name).get("logRuns")).size());
    }

    @Test
    public void stopOnTheSuspendedNotificationStopsTheService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationTracker tracker = LocationTracker.getInstance();
        // The map's locate mode keeps the service running while tracking is suspended.
        tracker.updateTracking(5);
        startedService();
        // The activity is paused and stopped so the app is in the background. Idling 2 s lets any
        // delayed work from that run before tracking is suspended.
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tracker.suspendTracking("You had not moved in 15 min");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The suspended notification has id 3, and its first action must be labelled Stop.
        Notification.Action stop = shadowOf(notifications).getNotification(3).actions[0];
        assertEquals("Stop", stop.title.toString());

        // Sending the action's PendingIntent acts as a tap on Stop. It must end tracking, stop the
        // service and remove notification 3.
        stop.actionIntent.send();
        idle();
        assertEquals(0, tracker.trackingMode);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void withoutLocationPermissionTrackingAsksForItAndStartsOnceGranted() throws Exception {
        // No permission was granted, so the click must leave the mode at 0, start no service and
        // ask for fine location instead.
        trackingSwitch().performClick();
        idle();
        LocationTracker tracker = LocationTracker.getInstance();
        assertEquals(0, tracker.trackingMode);
        assertNull(shadowOf(app).getNextStartedService());
        String[] asked = shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        shadowOf(app).grantPermissions(asked);
        // The system starts the manifest's start-up provider (WorkManager, for the geofences).
        Robolectric.setupContentProvider(InitializationProvider.class);
        // A new int[] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every asked
        // permission is reported as granted.
        activity.get().onRequestPermissionsResult(shadowOf(activity.get()).getLastRequestedPermission().requestCode,
                asked, new int[asked.length]);
        // Idling for 2 s of looper time lets any delayed start run before the mode is checked for
        // 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, tracker.trackingMode);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theOrientationSensorIsLetGoOnceEveryModeIsOff() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The orientation sensor is added so the tracker has a sensor to listen to; otherwise
        // hasListener could not become true.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        LocationTracker tracker = LocationTracker.getInstance();
        // the map's locate mode and tracking; the map's mode goes off first, then tracking
        tracker.updateTracking(5);
        startedService();
        assertTrue(shadowOf(sensors).hasListener(tracker));
        // Mode 17 and then mode 20 are applied; only after both must the mode be 0 and the tracker
        // be unregistered from the sensor.
        tracker.updateTracking(17);
        tracker.updateTracking(20);
        assertEquals(0, tracker.trackingMode);
        assertFalse(shadowOf(sensors).hasListener(tracker));
    }

    @Test
    public void batterySaverThatLeavesLocationAloneLetsTrackingStart() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        // Power saving is on, but its location mode is NO_CHANGE, so tracking must still reach
        // mode 4. startedService also asserts that the intent it finds names LocationService.
        power.setIsPowerSaveMode(true);
        power.setLocationPowerSaveMode(PowerManager.LOCATION_MODE_NO_CHANGE);
        LocationTracker tracker = LocationTracker.getInstance();
        tracker.updateTracking(4);
        assertEquals(4, tracker.trackingMode);
        startedService();
    }

    /** The switch of the "Tracking" row of My Tracks, opened from the More list. */
    private SwitchCompat trackingSwitch() throws Exception {
        TrackViewController page = (TrackViewController) LiftsTest.openPage(activity.get(), "My Tracks");
        TextView title = find(page.getView(), TextView.class, "Tracking");
        // The switch sits in the same row as the title. A null text matches the first SwitchCompat
        // under that row.
        return find((View) title.getParent(), SwitchCompat.class, null);
    }

    /**
     * A depth-first search that returns the first view of the given type whose text equals the
     * given one, or null if none matches. A non-null text needs a TextView subtype, because the
     * view is cast to read its text.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition gives leaf views zero children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The service that tracking started, created and started as the system would. */
    private LocationService startedService() {
        // getNextStartedService takes the intent off Robolectric's queue, so each started service
        // can be picked up once.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // The service is built from the started intent, then created and given startCommand with
        // flags 0 and start id 1, as the system would do.
        service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        return service.get();
    }

    /** Both lift rides and runs, fixes 15 s apart on the lift and 6 s apart on the runs. */
    private void feedDay() {
        LocationManager manager = app.getSystemService(LocationManager.class);
        // Each cycle takes 40 × 15 s + 40 × 6 s = 840 s, so two cycles span 1680 s, or 28 min.
        // Fixes that start 30 min ago therefore all carry past times.
        long time = System.currentTimeMillis() - 30 * 60 * 1000L;
        for (int cycle = 0; cycle < 2; cycle++) {
            // The first lift leg starts at LIFT_LON. The second starts at RUN_LON, where the first
            // run ended, so the track stays continuous.
            time = leg(manager, time, BASE_LAT, cycle == 0 ? LIFT_LON : RUN_LON, BASE_ALT, TOP_LAT, TOP_LON, TOP_ALT, 15000);
            time = leg(manager, time, TOP_LAT, TOP_LON, TOP_ALT, BASE_LAT, RUN_LON, BASE_ALT, 6000);
        }
    }

    private long leg(LocationManager manager, long time, double lat0, double lon0, double alt0,
                     double lat1, double lon1, double alt1, long step) {
        for (int i = 0; i < LEG; i++, time += step) {
            // f runs from 0 at i = 0 to 1 at i = 39, so each leg's first and last fixes sit
            // exactly on its ends.
            double f = i / (double) (LEG - 1);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat0 + (lat1 - lat0) * f);
            fix.setLongitude(lon0 + (lon1 - lon0) * f);
            fix.setAltitude(alt0 + (alt1 - alt0) * f);
            fix.setAccuracy(5);
            fix.setVerticalAccuracyMeters(5);
            fix.setTime(time);
            // Elapsed-realtime nanoseconds are derived from the same millisecond time, ×
            // 1,000,000, so both clocks of a fix agree.
            fix.setElapsedRealtimeNanos(time * 1000000L);
            shadowOf(manager).simulateLocation(fix);
            // Idling after each fix has the app handle the fixes one at a time, in order.
            idle();
        }
        return time;
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; it does not move the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
