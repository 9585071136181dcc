/*
 * Tests the My Tracks page's stored days by opening them through PageHost. Before each test, setUp
 * deletes old TrackLog_ files and writes two days of fixes in the tracker's log format, one in
 * this season and one 300 days earlier. It then opens My Tracks and waits until the logs section
 * lists the season-picker row and both days. From there the tests cover a day's detail and its
 * e-mailed KML and GPX, swipe-deleting a day, the season picker and its reused rows, achievement
 * rows, and the 2D map's replay and share. storeDays and listsBothDays are static, so other test
 * classes can set up the same days. The FileProvider root cache and the seasonYear preference are
 * reset around each test, so one test's folder or season does not reach the next.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.ResortApp;
import app.core.TrackLogManager;
import geo.SampleBuffer;
import model.ConfigDictionary;
import model.JsonArray;

/**
 * My Tracks' stored days: a day's detail (runs with checkboxes, KML and GPX sent by e-mail), deleting
 * a day, the season picker, and the day's 2D map with replay and share.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackDetailTest {
    /** West of the shipped lifts, whose lines the 3D map draws over the runs where they cross. */
    static final double BASE_LAT = 44.2705, TOP_LAT = 44.2795, LIFT_LON = -71.3070, RUN_LON = -71.3090;
    /**
     * Fixes per leg: each lift ride and each run has 40 fixes, so a day of two cycles holds 160
     * fixes and a run spans 39 gaps.
     */
    static final int LEG = 40;

    private TabViewController activity;
    private TrackViewController page;
    /**
     * Index of the logs section in the page's list, looked up by name.
     */
    private int logs;
    /** The fixes of a day in this season, stored as the tracker stores them. */
    private List<double[]> fixes;
    /** The stored day of the last season. */
    static Date lastSeason;

    @Before
    public void setUp() throws Exception {
        // The roots are forgotten and the days stored before My Tracks opens, so the page loads
        // these two days and not what an earlier test left.
        forgetFileProviderRoots();
        activity = PageHost.launch();
        fixes = storeDays();
        page = PageHost.open(activity, "My Tracks");
        logs = listsBothDays(page);
    }

    /** Waits until the page's list holds the picker row and both stored days; returns the logs section. */
    static int listsBothDays(TrackViewController page) throws InterruptedException {
        // Three rows: the season picker at row 0 and one row per stored day.
        return listsRows(page, 3);
    }

    /** Waits until the page's list (it reloads after the logs load) shows that many rows of logs; returns that section. */
    static int listsRows(TrackViewController page, int rows) throws InterruptedException {
        int logs = TrackViewController.getSectionFor(page, "track_logs");
        // Needs row rows-1 present and row rows absent; with rows 3, rows 0 to 2 must be listed
        // and row 3 must not be, which rejects a list that still holds an extra day before it
        // reloads.
        PageHost.waitUntil(() -> shows(page, new IndexPath(logs, rows - 1)) && !shows(page, new IndexPath(logs, rows)));
        return logs;
    }

    private static boolean shows(TrackViewController page, IndexPath row) {
        try {
            return page.rootAdapter.positionOf(row) >= 0;
        } catch (ArrayIndexOutOfBoundsException notListed) {
            return false;
        }
    }

    @Test
    public void exportsHoldTheDaysPointsInOrderForTheCheckedRunsOnly() throws Exception {
        // Row 1 is this season's day, the one whose fixes are compared below.
        PageHost.row(page, logs, 1).findViewById(R.id.cellImageAccessory).performClick();
        PageHost.settle();
        TrackDetailController detail = (TrackDetailController) PageHost.top(activity);
        ((CheckBox) PageHost.row(detail, 1, 0).findViewById(R.id.checkButton)).performClick();
        ConfigDictionary run = ((JsonArray) detail.log.get("logRuns")).getDictionary(1);
        // trackEndPoint is inclusive, hence the +1; a run from fix 120 to 159 gives subList(120,
        // 160), which is 40 fixes.
        List<double[]> expected = fixes.subList(run.getInt("trackStartPoint"), run.getInt("trackEndPoint") + 1);

        String kml = send(detail, 1, "application/vnd.google-earth.kml+xml");
        assertEquals(1, count(kml, "<Placemark>"));
        // KML writes lon,lat,altitude followed by a space, while GPX puts lat before lon; the
        // named groups read both in the right order.
        assertPoints(expected, kml, "(?<lon>-?[\\d.]+),(?<lat>-?[\\d.]+),[\\d.]+ ");
        String gpx = send(detail, 2, "application/gpx+xml");
        assertEquals(1, count(gpx, "<trk>"));
        assertPoints(expected, gpx, "<trkpt lat=\"(?<lat>-?[\\d.]+)\" lon=\"(?<lon>-?[\\d.]+)\"");
    }

    @Test
    public void aTrekLoggingResortShowsEachRunsDistance() throws Exception {
        ResortApp.resortApi.downhillLogging = true;
        // downhillLogging is a shared static field, so finally restores it even when the assert
        // fails.
        try {
            PageHost.row(page, logs, 1).findViewById(R.id.cellImageAccessory).performClick();
            PageHost.settle();
            String label = PageHost.texts(PageHost.row((TrackDetailController) PageHost.top(activity), 1, 0)).get(0);
            // Expected form: run number, a parenthesised part, two spaces, then miles with one
            // decimal.
            assertTrue(label, label.matches("1 \\(.*\\)  \\d+\\.\\d mi"));
        } finally {
            ResortApp.resortApi.downhillLogging = false;
        }
    }

    @Test
    public void deletingADayRemovesItFromTheListAndFromStorage() throws Exception {
        View row = PageHost.row(page, logs, 1);
        // Read before the delete, because afterwards the day is no longer in getDayLogs.
        String name = TrackLogManager.fileNameFor(((ConfigDictionary) TrackLogManager.INSTANCE.getDayLogs().get(0)).getDate("logDate"));
        BaseListFragment.getSwipeHelper(page).onSwiped(page.recyclerView.getChildViewHolder(row), ItemTouchHelper.LEFT);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // Touches 10 px inside the opened row's right edge at its middle, where the Delete button
        // is.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            BaseListFragment.getSwipeHelper(page).touchListener.onTouch(page.recyclerView,
                    MotionEvent.obtain(now, now, action, at[0] + row.getWidth() - 10, at[1] + row.getHeight() / 2, 0));
        }
        PageHost.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PageHost.settle();
        assertEquals(1, TrackLogManager.INSTANCE.getDayLogs().size());
        listsRows(page, 2);
        // Only last season's day remains, so row 1 now starts with its month and day.
        assertTrue(PageHost.texts(PageHost.row(page, logs, 1)).get(0).startsWith(new SimpleDateFormat("MMM d").format(lastSeason)));
        // The delete also removes the day's log file from cacheDir, not just its row.
        assertFalse(new File(ResortApp.cacheDir, name).exists());
    }

    @Test
    public void choosingAnotherSeasonListsThatSeasonsDays() throws Exception {
        // Row 0 is the season picker; it opens a ListDialogFragment tagged "dialog".
        PageHost.row(page, logs, 0).performClick();
        PageHost.settle();
        ListDialogFragment picker = (ListDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView choices = picker.getView().findViewById(R.id.listView);
        int year = ResortApp.resortApi.currentYear;
        // Choices are All Seasons, this season, then the previous one, each season shown as its
        // two years joined by an en dash.
        assertEquals(List.of("All Seasons", year + "\u2013" + (year + 1), (year - 1) + "\u2013" + year), PageHost.texts(choices));
        // Index 2 is last season, which holds only lastSeason's day, hence the wait for one log.
        choices.getChildAt(2).findViewById(R.id.checkBox).performClick();
        PageHost.waitUntil(() -> TrackLogManager.INSTANCE.getDayLogs().size() == 1);
        listsRows(page, 2);
        assertEquals(2, page.numberOfRowsInSection(logs));
        // With a single past season picked, the day's label includes the year.
        assertTrue(PageHost.texts(PageHost.row(page, logs, 1)).get(0).startsWith(new SimpleDateFormat("MMM d yyyy").format(lastSeason)));
    }

    @Test
    public void aSeasonRowReusedForAnotherSeasonPicksTheOneItShows() throws Exception {
        PageHost.row(page, logs, 0).performClick();
        PageHost.settle();
        ListView choices = ((ListDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.listView);
        // the first season's row, scrolled away and reused for the third
        View row = choices.getAdapter().getView(2, choices.getAdapter().getView(0, null, choices), choices);
        row.findViewById(R.id.checkBox).performClick();
        // The picker stores the chosen index, 2, under state.
        assertEquals(2, TrackLogManager.SEASON_YEAR_PARAMETERS.getInt("state"));
        PageHost.waitUntil(() -> TrackLogManager.INSTANCE.getDayLogs().size() == 1);
    }

    @Test
    public void anAchievementRowReusedForAnItemWithoutARewardTakesNoTaps() {
        // The campaign cache is shared, so finally empties it again for later tests.
        JsonArray campaigns = app.core.CloudApi.getInstance().campaignCache;
        for (boolean reward : new boolean[] { true, false }) {
            ConfigDictionary item = new ConfigDictionary();
            item.setObject("Ten runs", "name");
            item.putInt(1, "subtype");
            item.putBoolean(reward, "rewardAllowed");
            campaigns.add(item);
        }
        try {
            // the logs section reads the campaigns
            AchievementViewHolder row = new AchievementViewHolder(page);
            // The same holder is bound twice, so the second bind must switch off the enabled state
            // that the first one set.
            row.bind(new IndexPath(logs, 0));
            assertTrue(row.itemView.isEnabled());
            row.bind(new IndexPath(logs, 1));
            assertFalse(row.itemView.isEnabled());
        } finally {
            campaigns.items.clear();
        }
    }

    @Test
    public void theDaysMapReplaysItsRunsAndSharesThem() throws Exception {
        AppPreferences.putString("pref_replayrate", "4");
        PageHost.row(page, logs, 1).findViewById(R.id.button2d).performClick();
        PageHost.settle();
        MapScrollViewController map = (MapScrollViewController) PageHost.top(activity);
        // The day's runs have been drawn into the map's track bitmap.
        assertTrue(map.trackBitmap != null);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.map_replay));
        // The bead takes each fix's time over the replay rate (25 times faster), so both runs
        // (twice 39 gaps of 6 s) take about 20 s, with the glide to each run's start; a step
        // ends at the first frame after its time.
        Bitmap frame = Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        // At most 400 steps of 100 ms give 40 s of looper time, twice the expected replay; drawing
        // each step supplies the frames the replay advances on, and the loop stops once
        // replayTrackIndex reaches 2.
        for (int step = 0; step < 400 && map.replayTrackIndex < 2; step++) {
            map.mapView.draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(2, map.replayTrackIndex);

        // Copied so it keeps the values from before the share.
        Matrix shown = new Matrix(map.mapView.getImageMatrix());
        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        // the capture leaves the map on screen where it was
        assertEquals(shown.toShortString(), map.mapView.getImageMatrix().toShortString());
        // The share goes through a chooser; the image intent is inside it as EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("2 Runs (2,625 ft).\n", send.getStringExtra(Intent.EXTRA_TEXT));
        // The shared stream must decode as an image.
        try (InputStream in = activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertTrue(BitmapFactory.decodeStream(in) != null);
        }
    }

    @After
    public void tearDown() throws Exception {
        forgetFileProviderRoots();
        // the season picked in a test would stay picked for later test classes
        AppPreferences.putInt(0, "seasonYear");
    }

    /** FileProvider keeps the first folder it saw for good; each test has a folder of its own. */
    private static void forgetFileProviderRoots() throws Exception {
        // sCache is a private static map in FileProvider, so it is reached through reflection.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Taps the detail's action row and returns the attachment that the e-mail intent carries. */
    private String send(TrackDetailController detail, int row, String type) throws Exception {
        // In the detail's section 0, row 1 sends KML and row 2 sends GPX.
        PageHost.row(detail, 0, row).performClick();
        // getNextStartedActivity consumes the intent, so the GPX send checks its own intent and
        // not the KML one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", file.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(file)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static int count(String text, String tag) {
        // A limit of -1 keeps trailing empty parts, so a tag at the very end still counts;
        // "a<t>b<t>" splits into 3 parts, which is 2 tags.
        return text.split(Pattern.quote(tag), -1).length - 1;
    }

    private static void assertPoints(List<double[]> expected, String text, String point) {
        Matcher found = Pattern.compile(point).matcher(text);
        for (double[] fix : expected) {
            // Points must appear in the same order as the fixes, and the final find must fail, so
            // the file holds exactly these points and no others.
            assertTrue(found.find());
            assertEquals(fix[1], Double.parseDouble(found.group("lat")), 1e-6);
            assertEquals(fix[2], Double.parseDouble(found.group("lon")), 1e-6);
        }
        assertFalse(found.find());
    }

    /**
     * Stores two days as the tracker does, Nov 2 of this season and a day in the last one, and
     * lists all seasons; returns this season's day's fixes.
     */
    static List<double[]> storeDays() {
        // Only the days stored here should be listed, so earlier TrackLog_ files go first.
        for (File file : ResortApp.cacheDir.listFiles()) {
            if (file.getName().startsWith("TrackLog_")) {
                file.delete();
            }
        }
        // The same value that tearDown restores; the wait for both days in setUp depends on it
        // listing every season.
        AppPreferences.putInt(0, "seasonYear");
        Date day = new Date(((Date) ResortApp.resortApi.buildSeasonForYear(ResortApp.resortApi.currentYear).first).getTime()
                + ResortApp.dayMillis + 10 * 3600000L);
        List<double[]> fixes = store(day);
        // 300 days back lands in the previous season, which the picker tests rely on.
        store(lastSeason = new Date(day.getTime() - 300 * ResortApp.dayMillis));
        // Makes the manager reload from the files just written.
        TrackLogManager.reset();
        return fixes;
    }

    /** A day at the resort stored as the tracker stores it: up the lift and down a run, twice. */
    private static List<double[]> store(Date day) {
        List<double[]> fixes = new ArrayList<>();
        double time = (day.getTime() - 978307200000L) / 1000.0;
        for (int cycle = 0; cycle < 2; cycle++) {
            // Lift fixes are 15 s apart and run fixes 6 s apart; time keeps running across legs
            // and cycles.
            for (int i = 0; i < LEG; i++, time += 15) {
                double f = i / (double) (LEG - 1);
                // Each fix is [time, lat, lon, altitude, 5, 5]; f goes from 0 to 1 over the leg,
                // so i = 39 reaches TOP_LAT and altitude 1000. The first ride goes straight up
                // LIFT_LON, and the second starts at RUN_LON, where the first run ended.
                fixes.add(new double[] {time, BASE_LAT + (TOP_LAT - BASE_LAT) * f, cycle == 0 ? LIFT_LON : RUN_LON + (LIFT_LON - RUN_LON) * f, 600 + 400 * f, 5, 5});
            }
            for (int i = 0; i < LEG; i++, time += 6) {
                double f = i / (double) (LEG - 1);
                fixes.add(new double[] {time, TOP_LAT + (BASE_LAT - TOP_LAT) * f, LIFT_LON + (RUN_LON - LIFT_LON) * f, 1000 - 400 * f, 5, 5});
            }
        }
        JsonArray points = new JsonArray();
        for (double[] fix : fixes) {
            SampleBuffer sample = new SampleBuffer();
            sample.bytes = new byte[48];
            // Six doubles of 8 bytes fill the 48 bytes, written big-endian because ByteBuffer
            // defaults to that.
            ByteBuffer.wrap(sample.bytes).asDoubleBuffer().put(fix);
            points.add(sample);
        }
        // Written under the name the manager derives from the day, which is how deletingADay finds
        // the file again.
        ConfigUtils.writeLog(TrackLogManager.fileNameFor(day), points);
        return fixes;
    }
}
