/*
 * Robolectric tests of the trail map, driven through the tab bar, the Locate Me menu item and the
 * Trails, Contacts and Village Map pages that PageHost opens. setUp resets the location and
 * contact singletons and the layer preferences, publishes the contacts file, launches the activity
 * and waits for the contact fetch to end. locateMe starts the location service the first time, and
 * fix feeds GPS positions through the shadow LocationManager. The tests check the marker point,
 * the view centre, the bounds dialog and popup, and, through drawnAt, whether anything is painted
 * over the map image at given image points.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;
import com.welriria.app.LocationService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import app.core.AppPreferences;
import app.core.ContactHelper;
import app.core.LocationTracker;
import app.dispatch.BackgroundDialogFragment;
import server.StubServer;

/**
 * The trail map (issue 9): the device's position on the map and off it, a trail or a place shown
 * on the map (a trail through its detail page), the layer panel's switches, and the village map's tag buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrailMapTest {
    /**
     * Robolectric's application, whose shadow grants permissions and records started services and
     * popup windows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TabViewController activity;
    /**
     * Null until the first locateMe call builds it, so tearDown destroys it only in tests that
     * located the device.
     */
    private ServiceController<LocationService> service;
    /**
     * Starts at wall-clock time; fix adds a minute before each use, so every simulated fix is
     * newer than the one before.
     */
    private long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        // Dropping the singleton makes the next getInstance build a tracker under the preferences
        // written below.
        LocationTracker.instance = null;
        // All three layer switches start on; the lift test depends on showClosedLifts being true,
        // so that one click turns it off.
        for (String layer : new String[] {"showGroomed", "showClosed", "showClosedLifts"}) {
            AppPreferences.putBoolean(layer, true);
        }
        AppPreferences.putBoolean("mapTracking", false);
        // the once-a-day panel hint was seen today
        AppPreferences.putDate("trailmapNoteDate", null);
        // the shipped contacts, whatever another test published
        PageHost.publish("/contacts/ContactsRoot.json", Files.readString(Path.of("stubs/server/data/contacts/ContactsRoot.json")));
        // With the singleton and its last-check key cleared, the launch fetches the contacts just
        // published instead of reusing an earlier test's state.
        ContactHelper.instance = null;
        AppPreferences.prefs.edit().remove("lastContactsCheck").commit();
        activity = PageHost.launch();
        // Tests start only once that fetch has ended, so the contact rows are in place.
        PageHost.waitUntil(() -> !ContactHelper.getInstance().fetching);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        LocationTracker.getInstance().updateTracking(31);
        StubServer.stop();
    }

    /**
     * The bottom navigation's first child holds the item views, and index 2 is the third tab; the
     * cast fails if that tap leaves another page on top.
     */
    private MapScrollViewController trailMapTab() {
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        PageHost.settle();
        return (MapScrollViewController) PageHost.top(activity);
    }

    /** Locate Me in the map's menu; the first time, the system starts the location service it asks for. */
    private void locateMe() {
        shadowOf(activity).clickMenuItem(R.id.menu_locateMe);
        // Each call takes the next started-service intent off the shadow's queue, but only the
        // first call uses it, to create the service and deliver start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        }
        PageHost.settle();
    }

    /** A GPS fix as the device's LocationManager reports it, a minute after the one before. */
    private void fix(double latitude, double longitude) {
        // The first fix lands at setUp's time plus 60000 ms.
        fixTime += 60000;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(fixTime);
        // Derived from the same milliseconds, so both clocks agree: a fixTime of 60000 ms gives
        // 60,000,000,000 ns.
        fix.setElapsedRealtimeNanos(fixTime * 1000000L);
        // The shadow hands the fix to the registered listeners; settle then runs the resulting UI
        // work.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        PageHost.settle();
    }

    @Test
    public void aFixInsideTheResortIsMarkedAtItsMapPointAndOneOutsideIsFlaggedOffTheMap() {
        // Fine location is granted before the tab opens and before Locate Me asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapScrollViewController map = trailMapTab();
        locateMe();
        // halfway between the grid points of 44.26/44.27 N and 71.31/71.30 W (the grid file's
        // pixels 352/512 across and 564/384 down)
        fix(44.265, -71.305);
        // Halfway between the pixels gives (352 + 512) / 2 = 432 across and (564 + 384) / 2 = 474
        // down.
        assertEquals(432, map.markerPoint.x, 0.5);
        assertEquals(474, map.markerPoint.y, 0.5);
        // Locate Me also scrolls the map so that its horizontal centre is the marker's x.
        assertEquals(432, map.mapView.getCenter().x, 0.5);

        // The service already exists, so this call only presses the menu item and settles.
        locateMe();
        // Same longitude but further north; the test expects the BoundsAlert fragment to be shown
        // for it.
        fix(44.35, -71.305);
        BackgroundDialogFragment alert = (BackgroundDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BoundsAlert");
        assertNotNull(alert);
        // its Map button shows the position in Google Maps
        alert.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        PageHost.settle();
        // Latitude and longitude are written to six decimal places, latitude first.
        assertEquals("https://www.google.com/maps/search/?api=1&query=44.350000,-71.305000",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aTrailOpensItsDetailPageWhoseMapRowCentresTheTrail() {
        TrailViewController trails = PageHost.open(activity, "Trails");
        // Pine Glade, its points {760,180}:{640,330}:{560,480}
        View trail = PageHost.row(trails, 0, 1);
        // Section 0, row 1 is the trail row, and it must be enabled to be tapped.
        assertTrue(trail.isEnabled());
        trail.performClick();
        PageHost.settle();
        ContactAdapter detail = (ContactAdapter) PageHost.top(activity);
        assertEquals("Pine Glade", detail.getArguments().getString("pageTitle"));
        View mapRow = PageHost.row(detail, 0, 0);
        assertTrue(PageHost.texts(mapRow).contains("Map"));
        mapRow.performClick();
        PageHost.settle();
        MapScrollViewController map = (MapScrollViewController) PageHost.top(activity);
        assertEquals(MapScrollViewController.VMODE_TRAILS, map.displayMode);
        // 660 is the middle of the trail's x span, from 560 to 760: (560 + 760) / 2.
        assertEquals(660, map.mapView.getCenter().x, 0.5);
    }

    @Test
    public void aPlaceShownFromItsContactIsOutlinedAndCentred() {
        ContactViewController contacts = PageHost.open(activity, "Contacts");
        // Summit Lodge Cafe's map button: its rect {{600,140},{60,40}} on map 0
        View row = PageHost.row(contacts, 1, 0);
        // Only the button tagged "rect" is clicked; if none has that tag, nothing opens and the
        // cast below fails.
        for (int id : new int[] { R.id.b0, R.id.b1, R.id.b2 }) {
            if ("rect".equals(row.findViewById(id).getTag())) {
                row.findViewById(id).performClick();
            }
        }
        PageHost.settle();
        MapScrollViewController map = (MapScrollViewController) PageHost.top(activity);
        // The rect's centre: 600 + 60 / 2 = 630 across and 140 + 40 / 2 = 160 down.
        assertEquals(630, map.mapView.getCenter().x, 0.5);
        assertTrue(drawnAt(map, 630, 160));
    }

    @Test
    public void theLiftSwitchOfTheLayerPanelHidesTheLiftMarkers() {
        MapScrollViewController map = trailMapTab();
        // Summit Express's marker stands at its first coordinate, {420, 610}
        assertTrue(drawnAt(map, 420, 610));
        // The map button opens the layer panel as a popup, which the shadow then returns as the
        // latest one.
        map.mapButton.performClick();
        PopupWindow panel = shadowOf(app).getLatestPopupWindow();
        panel.getContentView().findViewById(R.id.liftsSwitch).performClick();
        assertFalse(drawnAt(map, 420, 610));
        // The switch also stores its new state in the preference that setUp set to true.
        assertFalse(AppPreferences.getBooleanPref("showClosedLifts"));
    }

    @Test
    public void aTagButtonOfTheVillageMapShowsItsPlacesAlone() {
        // Without a stored tag, the village map starts by showing places of every tag.
        AppPreferences.remove("showContactsTag");
        VillageScrollViewController village = PageHost.open(activity, "Village Map");
        // Base Lodge Cafe (dining) at {{340,300},{120,80}}, Village Inn (lodging) at {{580,180},{120,80}}
        assertTrue(drawnAt(village, 400, 340));
        assertTrue(drawnAt(village, 640, 220));
        Button dining = village.getView().findViewById(R.id.villageTag1);
        assertEquals("Dining", dining.getText().toString());
        dining.performClick();
        assertTrue(drawnAt(village, 400, 340));
        assertFalse(drawnAt(village, 640, 220));
    }

    /** Whether the map shows anything but the bare map image around the image point (x, y). */
    private static boolean drawnAt(ActionListener map, float x, float y) {
        // The view is painted at its current size into an offscreen bitmap, markers and outlines
        // included.
        Bitmap shown = Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        map.mapView.draw(new Canvas(shown));
        // One reference colour, the map image's top-left pixel, stands for the bare map, so any
        // other colour in the square counts as drawn.
        int background = ((BitmapDrawable) map.mapView.getDrawable()).getBitmap().getPixel(0, 0);
        // project turns the image point into a view pixel; that pixel must lie at least 5 pixels
        // inside the view, or getPixel throws.
        PointF at = map.mapView.project(x, y);
        // An 11 by 11 square around the point is scanned, which allows for small offsets in how a
        // marker is placed.
        for (int dx = -5; dx <= 5; dx++) {
            for (int dy = -5; dy <= 5; dy++) {
                if (shown.getPixel((int) at.x + dx, (int) at.y + dy) != background) {
                    return true;
                }
            }
        }
        return false;
    }
}
