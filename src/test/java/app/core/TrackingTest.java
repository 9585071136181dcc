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
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.welriria.activity.TabViewController;
import com.welriria.apis.TrackViewController;
import com.welriria.app.LocationService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import model.ConfigDictionary;
import model.JsonArray;
import server.StubServer;

/**
 * GPS tracking as My Tracks drives it: the Tracking row starts and stops it, the location service
 * records a day fed through the device's LocationManager, and the day's log is computed and kept.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /** A day at the resort: up the lift, down a run a little to the west, twice. */
    static final double BASE_LAT = 44.2705, TOP_LAT = 44.2795, LIFT_LON = -71.2995, RUN_LON = -71.3015;
    static final double BASE_ALT = 600, TOP_ALT = 1000;
    static final int LEG = 40;

    private Application app;
    private ActivityController<TabViewController> activity;

    @Before
    public void launch() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        LocationTracker.instance = null;
        activity = Robolectric.buildActivity(TabViewController.class).setup();
        TrackLogManager.reset();
        // Logs are kept only inside the season: the test's resort is open all year.
        ResortApp.resortApi.seasonStartMonth = 1;
        ResortApp.resortApi.seasonEndMonth = 12;
        ResortApp.resortApi.currentSeason.first = new Date(System.currentTimeMillis() - ResortApp.days);
        ResortApp.resortApi.currentSeason.second = new Date(System.currentTimeMillis() + ResortApp.days);
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void aFedDayGivesItsRunsVerticalAndDistance() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackViewController page = openMyTracks();

        trackingSwitch(page).performClick();
        idle();
        assertEquals(4, LocationTracker.getInstance().trackingMode & 4);
        LocationService service = startedService();
        assertEquals(".tracking", shadowOf(service).getLastForegroundNotification().getChannelId());

        feedDay();
        trackingSwitch(page).performClick();
        idle();
        assertEquals(0, LocationTracker.getInstance().trackingMode);
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        ConfigDictionary log = TrackLogManager.INSTANCE.getCachedLog(TrackLogManager.fileNameFor(new Date()));
        assertEquals(2, ((JsonArray) log.get("logRuns")).size());
        assertEquals(2 * (TOP_ALT - BASE_ALT), log.getDouble("logDrop"), 1);
        assertEquals(2 * runLength(), log.getDouble("logDistance"), 1);
        assertEquals(2, TrackLogManager.INSTANCE.seasonStats.liftCount);
        assertEquals(2 * (TOP_ALT - BASE_ALT), TrackLogManager.INSTANCE.seasonStats.baseDepth, 1);
    }

    @Test
    public void theDayLogIsReadBackAfterARestart() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationTracker.getInstance().updateTracking(4);
        startedService();
        feedDay();
        LocationTracker.getInstance().updateTracking(20);
        String name = TrackLogManager.fileNameFor(new Date());
        assertTrue(new File(ResortApp.cacheDir, name).isFile());

        // A new process: nothing in memory, the stored day log read again.
        LocationTracker.instance = null;
        TrackLogManager.reset();
        ActionBarHost.refreshSelection();
        assertTrue(TrackLogManager.trackLogFiles.contains(name));
        assertEquals(2 * LEG * 2 - 3, LocationTracker.getInstance().track.size());
        ConfigDictionary log = TrackLogManager.INSTANCE.getCachedLog(name);
        assertEquals(2, ((JsonArray) log.get("logRuns")).size());
        assertEquals(2 * (TOP_ALT - BASE_ALT), log.getDouble("logDrop"), 1);
    }

    @Test
    public void stopOnTheSuspendedNotificationStopsTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationTracker tracker = LocationTracker.getInstance();
        // The map's locate mode keeps the service running while tracking is suspended.
        tracker.updateTracking(5);
        startedService();
        activity.pause().stop();
        idleFor(Duration.ofSeconds(2));
        assertFalse(ResortApp.inForeground);

        tracker.suspendTracking("You had not moved in 15 min");
        assertEquals(1, tracker.trackingMode);
        Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        assertEquals("Stop", note.actions[0].title.toString());
        assertEquals("Resume", note.actions[1].title.toString());

        send(note.actions[0]);
        assertEquals(0, tracker.trackingMode);
        assertEquals(0, tracker.pendingFlags);
        assertFalse(AppPreferences.getBooleanPref("runLogEnabled"));
        assertEquals(LocationService.class.getName(), lastStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3));
    }

    @Test
    public void withoutLocationPermissionTrackingAsksForItAndStartsOnceGranted() {
        TrackViewController page = openMyTracks();
        SwitchCompat row = trackingSwitch(page);
        row.performClick();
        idle();
        LocationTracker tracker = LocationTracker.getInstance();
        assertEquals(0, tracker.trackingMode);
        assertFalse(row.isChecked());
        assertEquals(4, tracker.pendingRequest);
        assertNull(shadowOf(app).getNextStartedService());
        String[] asked = shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.get().onRequestPermissionsResult(shadowOf(activity.get()).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_GRANTED});
        idleFor(Duration.ofSeconds(2));
        assertEquals(4, tracker.trackingMode & 4);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    // ---- helpers ----

    private TrackViewController openMyTracks() {
        TrackViewController page = TrackViewController.newInstance(null);
        activity.get().showFragmentWithTitle(page, "My Tracks");
        idle();
        return page;
    }

    /** The switch of the "Tracking" row. */
    private static SwitchCompat trackingSwitch(TrackViewController page) {
        List<View> rows = new ArrayList<>();
        collect(page.getView(), rows);
        for (View row : rows) {
            if (row instanceof TextView && "Tracking".contentEquals(((TextView) row).getText())) {
                List<View> inRow = new ArrayList<>();
                collect((View) row.getParent(), inRow);
                for (View view : inRow) {
                    if (view instanceof SwitchCompat) {
                        return (SwitchCompat) view;
                    }
                }
            }
        }
        throw new AssertionError("no Tracking row on My Tracks");
    }

    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** The service that tracking started, created and started as the system would. */
    private LocationService startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
    }

    private Intent lastStoppedService() {
        Intent last = null;
        for (Intent next; (next = shadowOf(app).getNextStoppedService()) != null; ) {
            last = next;
        }
        return last;
    }

    /** Both lift rides and runs, fixes 15 s apart on the lift and 6 s apart on the runs. */
    private void feedDay() {
        LocationManager manager = app.getSystemService(LocationManager.class);
        long time = System.currentTimeMillis() - 30 * 60 * 1000L;
        for (int cycle = 0; cycle < 2; cycle++) {
            time = leg(manager, time, BASE_LAT, cycle == 0 ? LIFT_LON : RUN_LON, BASE_ALT, TOP_LAT, LIFT_LON, TOP_ALT, 15000);
            time = leg(manager, time, TOP_LAT, LIFT_LON, TOP_ALT, BASE_LAT, RUN_LON, BASE_ALT, 6000);
        }
    }

    private long leg(LocationManager manager, long time, double lat0, double lon0, double alt0,
                     double lat1, double lon1, double alt1, long step) {
        for (int i = 0; i < LEG; i++) {
            double f = i / (double) (LEG - 1);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat0 + (lat1 - lat0) * f);
            fix.setLongitude(lon0 + (lon1 - lon0) * f);
            fix.setAltitude(alt0 + (alt1 - alt0) * f);
            fix.setAccuracy(5);
            fix.setVerticalAccuracyMeters(5);
            fix.setTime(time);
            fix.setElapsedRealtimeNanos(time * 1000000L);
            shadowOf(manager).simulateLocation(fix);
            idle();
            time += step;
        }
        return time;
    }

    /** One run's length as the log measures it: metres per degree as the resort's config gives them. */
    private static double runLength() {
        double north = (TOP_LAT - BASE_LAT) * ResortApp.resortApi.magneticOffset;
        double east = (LIFT_LON - RUN_LON) * 111111.0;
        double down = TOP_ALT - BASE_ALT;
        return Math.sqrt(north * north + east * east + down * down);
    }

    private void send(Notification.Action action) {
        try {
            action.actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
