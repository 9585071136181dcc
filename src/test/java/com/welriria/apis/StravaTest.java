package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.google.gson.Gson;
import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppPreferences;
import app.core.LocationTracker;
import app.core.ResortApp;
import app.core.StravaUploader;
import app.core.TrackLogManager;
import geo.SampleBuffer;
import model.JsonArray;
import server.StubServer;

/**
 * Strava (a debug-build feature): Settings › Track Settings › Strava connects by OAuth (the
 * authorize page, then the app's deep link with the code), and a day's detail page posts the day's
 * GPX to Strava, refreshing an expired token first.
 */
@RunWith(RobolectricTestRunner.class)
public class StravaTest {

    private ActivityController<TabViewController> controller;
    private TabViewController activity;

    @Before
    public void launch() throws Exception {
        StubServer.start();
        ResortApp.debugMode = true;
        AppPreferences.prefs.edit().remove("stravaData").remove("stravaLastPost").remove("stravaConsentShown").apply();
        StravaUploader.instance = null;
        deleteDayLogs();
        controller = Robolectric.buildActivity(TabViewController.class).setup();
        activity = controller.get();
        PageHost.settle();
    }

    @After
    public void stop() {
        // the settings page listens to the preferences while it is resumed; later tests change them
        controller.pause().stop().destroy();
        ResortApp.debugMode = false;
        deleteDayLogs();
        StubServer.stop();
    }

    @Test
    public void theDeepLinkWithACodeStoresTokensAndShowsConnected() throws Exception {
        connect();
        assertTrue(AppPreferences.getStoredXml("stravaData").toString().contains("refresh_token"));
        StravaFragment page = (StravaFragment) PageHost.top(activity);
        assertEquals("Connected with Strava.", page.statusView.getText().toString());
    }

    @Test
    public void aDeclinedAuthorizationShowsTheErrorAndStaysUnconnected() throws Exception {
        StravaFragment page = openStravaPage();
        page.connectButton.performClick();
        // The athlete declines on Strava's page, which sends the app's link back without a code.
        deepLink("snowking://summitapps.example?state=&error=access_denied");
        alert("Strava Connection Error");
        assertEquals("Not connected with Strava.", page.statusView.getText().toString());
    }

    @Test
    public void postingADaySendsItsGpxAndTheServerHoldsIt() throws Exception {
        connect();
        dayLog(new Date(System.currentTimeMillis() - 3600000L));
        postDay();
        alert("Posted to Strava");
        Map<?, ?> upload = stravaGet("/api/v3/uploads/" + StravaUploader.getInstance().lastPost.getString("id"));
        assertEquals("Your activity is ready.", upload.get("status"));
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheUpload() throws Exception {
        connect();
        String expired = StravaUploader.getInstance().tokenData.getString("access_token");
        StravaUploader.getInstance().tokenData.setValue(System.currentTimeMillis() / 1000 - 60, "expires_at");
        dayLog(new Date(System.currentTimeMillis() - 3600000L));
        postDay();
        alert("Posted to Strava");
        assertNotEquals(expired, StravaUploader.getInstance().tokenData.getString("access_token"));
    }

    @Test
    public void aRefusedUploadShowsTheError() throws Exception {
        connect();
        dayLog(new Date(System.currentTimeMillis() - 3600000L));
        postDay();
        alert("Posted to Strava");
        // The same day again: Strava refuses a duplicate of an activity it holds.
        TrackDetailController detail = (TrackDetailController) PageHost.top(activity);
        PageHost.row(detail, 0, 4).performClick();
        alert("This log is already posted as an Activity");
    }

    /** Settings › Track Settings › Strava, then "Connect with Strava": the browser approves, the deep link comes back and "Connected with Strava" shows. */
    private void connect() throws Exception {
        openStravaPage().connectButton.performClick();
        Uri authorize = shadowOf(activity).getNextStartedActivity().getData();
        // The browser: Strava's page (the stand-in server) approves and redirects to the app's link;
        // each test signs in as a new athlete, who has posted nothing yet.
        HttpURLConnection browser = (HttpURLConnection) new URL(StubServer.start() + authorize.getPath() + "?" + authorize.getEncodedQuery()
                + "&athlete=" + System.nanoTime()).openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        deepLink(browser.getHeaderField("Location"));
        alert("Connected with Strava");
    }

    /** Settings › Track Settings › Strava. */
    private StravaFragment openStravaPage() {
        shadowOf(activity).clickMenuItem(R.id.menu_preferences);
        PageHost.settle();
        tapPreference("preferences_track");
        tapPreference("pref_stravaconnect");
        StravaFragment page = (StravaFragment) PageHost.top(activity);
        assertEquals("Not connected with Strava.", page.statusView.getText().toString());
        return page;
    }

    /** The system hands the app's link to the running activity (singleTask), which acts on it when resumed. */
    private void deepLink(String link) {
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        controller.resume();
    }

    /** My Tracks › the day's detail › Post to Strava, accepting the consent alert. */
    private void postDay() throws Exception {
        TrackViewController tracks = PageHost.open(activity, "My Tracks");
        // The day's row: below the season row unless the page is in its modern layout.
        tracks.tappedAccessoryAt(new IndexPath(TrackViewController.getSectionFor(tracks, "track_logs"), TrackViewController.isModernMode(tracks) ? 0 : 1));
        PageHost.settle();
        TrackDetailController detail = (TrackDetailController) PageHost.top(activity);
        PageHost.row(detail, 0, 4).performClick();
        PageHost.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PageHost.settle();
    }

    /** Waits for an alert with that title. */
    private static void alert(String title) throws Exception {
        try {
            PageHost.waitUntil(() -> texts(ShadowDialog.getLatestDialog()).contains(title));
        } catch (AssertionError e) {
            throw new AssertionError("no alert " + title + ": " + texts(ShadowDialog.getLatestDialog()));
        }
    }

    /** A day log saved as the tracker saves it: up the lift and down a run, ending at end. */
    static void dayLog(Date end) {
        ResortApp.resortApi.currentSeason.first = new Date(System.currentTimeMillis() - 30 * ResortApp.dayMillis);
        ResortApp.resortApi.currentSeason.second = new Date(System.currentTimeMillis() + ResortApp.dayMillis);
        JsonArray track = new JsonArray();
        for (int i = 0; i < 80; i++) {
            double up = i < 40 ? i / 39.0 : (79 - i) / 39.0;
            SampleBuffer sample = new SampleBuffer(0);
            DoubleBuffer buffer = ByteBuffer.wrap(sample.bytes = new byte[48]).asDoubleBuffer();
            buffer.put(0, (end.getTime() - (80 - i) * 10000L - 978307200000L) / 1000.0);
            buffer.put(1, 44.2705 + 0.009 * up);
            buffer.put(2, i < 40 ? -71.2995 : -71.3015);
            buffer.put(3, 600 + 400 * up);
            buffer.put(4, 5);
            buffer.put(5, 5);
            track.add(sample);
        }
        LocationTracker tracker = LocationTracker.getInstance();
        tracker.track = track;
        tracker.trackStart = end;
        tracker.saveTrack();
    }

    /** Deletes the day logs on the device and the tracker's day, as on a new device. */
    static void deleteDayLogs() {
        for (Object name : TrackLogManager.listTrackLogFiles()) {
            new File(ResortApp.cacheDir, (String) name).delete();
        }
        LocationTracker.instance = null;
        // My Tracks shows this season (another test may have picked an earlier one).
        AppPreferences.putInt(0, "seasonYear");
        TrackLogManager.reset();
    }

    /** A GET of the Strava API with the app's access token. */
    private static Map<?, ?> stravaGet(String path) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(StubServer.start() + path).openConnection();
        get.setRequestProperty("Authorization", "Bearer " + StravaUploader.getInstance().tokenData.getString("access_token"));
        return new Gson().fromJson(new InputStreamReader(get.getInputStream(), StandardCharsets.UTF_8), Map.class);
    }

    private void tapPreference(String key) {
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) PageHost.top(activity);
        settings.onPreferenceTreeClick(settings.findPreference(key));
        PageHost.settle();
    }

    private static List<String> texts(Dialog dialog) {
        return dialog == null ? List.of() : PageHost.texts(dialog.getWindow().getDecorView());
    }
}
