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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppPreferences;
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
        ResortApp._debugMode = true;
        AppPreferences.prefs.edit().remove("stravaData").remove("stravaLastPost").remove("stravaConsentShown").apply();
        StravaUploader.instance = null;
        controller = Robolectric.buildActivity(TabViewController.class).setup();
        activity = controller.get();
        PageHost.settle();
    }

    @After
    public void stop() {
        ResortApp.debugMode = false;
        ResortApp._debugMode = false;
        StubServer.stop();
    }

    @Test
    public void theDeepLinkWithACodeStoresTokensAndShowsConnected() throws Exception {
        connect();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Connected with Strava"));
        assertTrue(AppPreferences.getValue("stravaData").toString().contains("refresh_token"));
        StravaFragment page = (StravaFragment) PageHost.top(activity);
        assertEquals("Connected with Strava.", page.statusView.getText().toString());
    }

    /** Settings › Track Settings › Strava, then "Connect with Strava": the browser approves and the deep link comes back. */
    private void connect() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_preferences);
        PageHost.settle();
        tapPreference("preferences_track");
        tapPreference("pref_stravaconnect");
        StravaFragment page = (StravaFragment) PageHost.top(activity);
        assertEquals("Not connected with Strava.", page.statusView.getText().toString());
        page.connectButton.performClick();
        Uri authorize = shadowOf(activity).getNextStartedActivity().getData();
        // The browser: Strava's page (the stand-in server) approves and redirects to the app's link.
        HttpURLConnection browser = (HttpURLConnection) new URL(StubServer.start() + authorize.getPath() + "?" + authorize.getEncodedQuery()).openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
        controller.resume();
        PageHost.waitUntil(() -> StravaUploader.getInstance().tokenData != null);
        PageHost.settle();
    }

    private void tapPreference(String key) {
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) PageHost.top(activity);
        settings.onPreferenceTreeClick(settings.findPreference(key));
        PageHost.settle();
    }

    private static List<String> texts(Dialog dialog) {
        return PageHost.texts(dialog.getWindow().getDecorView());
    }
}
