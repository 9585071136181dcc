package com.welriria.apis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.api.services.drive.DriveScopes;
import com.google.gson.Gson;
import com.welriria.activity.TabViewController;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppPreferences;
import app.core.DriveMirrorManager;
import app.core.LocalStorageMode;
import app.core.ResortApp;
import app.core.TrackLogManager;
import server.StubServer;

/**
 * The Google Drive mirror of the day logs: once the user signs in with Google from the "Store Logs
 * on Google Drive?" prompt of My Tracks, the logs go up to the account's Drive (the stand-in
 * server), logs that are only there come down, and a deleted log goes from Drive too; "Not Now" keeps
 * them on the device and My Tracks asks no more.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveMirrorTest {

    private TabViewController activity;
    /** The Google account of this test: the stand-in server keeps each account's files apart. */
    private String account;

    @Before
    public void launch() throws Exception {
        StubServer.start();
        account = "skier" + System.nanoTime() + "@example.com";
        // A first run on this device: no storage chosen, no logs yet.
        ResortApp.storageMode = null;
        DriveMirrorManager.instance = null;
        DriveMirrorManager.ready = false;
        ResortApp.loaded = false;
        AppPreferences.prefs.edit().remove("cloudFirstRun").putString("pref_useCloud", "0").apply();
        StravaTest.deleteDayLogs();
        activity = Robolectric.buildActivity(TabViewController.class).setup().get();
        TrackLogManager.reset();
        PageHost.settle();
    }

    @After
    public void stop() {
        ResortApp.storageMode = null;
        DriveMirrorManager.instance = null;
        DriveMirrorManager.ready = false;
        ResortApp.loaded = false;
        AppPreferences.prefs.edit().putString("pref_useCloud", "0").apply();
        StravaTest.deleteDayLogs();
        StubServer.stop();
    }

    @Test
    public void signingInUploadsTheLogsOnTheDeviceAndALaterSaveReplacesTheCopy() throws Exception {
        String name = TrackLogManager.fileNameFor(new Date());
        StravaTest.dayLog(new Date(System.currentTimeMillis() - 120000L));
        signIn();
        mirrored(name);
        String id = driveFiles().get(name);
        assertArrayEquals(Files.readAllBytes(new File(ResortApp.cacheDir, name).toPath()), driveContent(id));
        assertEquals("1", AppPreferences.prefs.getString("pref_useCloud", null));

        // The tracker saves the day again, later: Drive's copy is replaced.
        StravaTest.dayLog(new Date(System.currentTimeMillis() - 60000L));
        byte[] saved = Files.readAllBytes(new File(ResortApp.cacheDir, name).toPath());
        PageHost.waitUntil(() -> Arrays.equals(saved, driveContent(id)));
        assertEquals(id, driveFiles().get(name));
    }

    @Test
    public void aLogMadeOnAnotherDeviceComesDown() throws Exception {
        Date yesterday = new Date(System.currentTimeMillis() - ResortApp.dayMillis);
        String name = TrackLogManager.fileNameFor(yesterday);
        // The other device's log: made and kept there, mirrored to the same account's Drive.
        StravaTest.dayLog(yesterday);
        File log = new File(ResortApp.cacheDir, name);
        byte[] content = Files.readAllBytes(log.toPath());
        log.delete();
        TrackLogManager.reset();
        upload(name, "appDataFolder", content);

        signIn();
        PageHost.waitUntil(log::isFile);
        assertArrayEquals(content, Files.readAllBytes(log.toPath()));
        PageHost.waitUntil(() -> TrackLogManager.INSTANCE.getDayLogs().items.size() == 1);
    }

    @Test
    public void deletingALogDeletesItOnDrive() throws Exception {
        String name = TrackLogManager.fileNameFor(new Date());
        StravaTest.dayLog(new Date(System.currentTimeMillis() - 120000L));
        signIn();
        mirrored(name);
        TrackViewController tracks = (TrackViewController) PageHost.top(activity);
        // The day's row swiped away (below the season row unless the page is in its modern layout), then confirmed.
        tracks.removeItemAt(new IndexPath(TrackViewController.getSectionFor(tracks, "track_logs"), TrackViewController.isModernMode(tracks) ? 0 : 1));
        PageHost.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PageHost.waitUntil(() -> !driveFiles().containsKey(name));
        assertFalse(new File(ResortApp.cacheDir, name).exists());
    }

    @Test
    public void aLogThatAFullDriveRefusesStaysOnTheDeviceAndGoesUpWithTheNextSave() throws Exception {
        String name = TrackLogManager.fileNameFor(new Date());
        // The account's Drive is full with the user's other files.
        upload("other-files.bin", "root", new byte[15 << 20]);
        StravaTest.dayLog(new Date(System.currentTimeMillis() - 120000L));
        signIn();
        // The sync's upload round is over once it has cleared loaded again.
        PageHost.waitUntil(() -> DriveMirrorManager.ready && !ResortApp.loaded);
        assertFalse(driveFiles().containsKey(name));
        assertTrue(new File(ResortApp.cacheDir, name).isFile());
        assertEquals("1", AppPreferences.prefs.getString("pref_useCloud", null));

        // The user makes room; the tracker saves the day again and it goes up.
        assertEquals(204, drive("DELETE", "/drive/v3/files/" + driveFiles("drive").get("other-files.bin")).getResponseCode());
        StravaTest.dayLog(new Date(System.currentTimeMillis() - 60000L));
        PageHost.waitUntil(() -> driveFiles().containsKey(name));
    }

    @Test
    public void notNowKeepsTheLogsOnTheDeviceAndMyTracksAsksNoMore() throws Exception {
        PageHost.open(activity, "My Tracks");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        PageHost.settle();
        assertTrue(ResortApp.storageMode instanceof LocalStorageMode);
        assertEquals("0", AppPreferences.prefs.getString("pref_useCloud", null));
        assertFalse(DriveMirrorManager.instance.isActive());

        // back to More and My Tracks again: no prompt shows, neither the first nor a new one
        activity.getOnBackPressedDispatcher().onBackPressed();
        PageHost.settle();
        PageHost.open(activity, "My Tracks");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** My Tracks asks where to keep the logs; the user signs in with Google (the sign-in page answers with the account). */
    private void signIn() throws Exception {
        PageHost.open(activity, "My Tracks");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(PageHost.texts(prompt.getWindow().getDecorView()).contains("Store Logs on Google Drive?"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PageHost.settle();
        ShadowActivity.IntentForResult signInPage = shadowOf(activity).getNextStartedActivityForResult();
        Intent answer = new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccountAndScopes(new Account(account, "com.google"), new Scope(DriveScopes.DRIVE_APPDATA)))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(signInPage.intent, Activity.RESULT_OK, answer);
        PageHost.settle();
    }

    /** Puts a file into one of the account's folders, as the Drive API's resumable upload does. */
    private void upload(String name, String folder, byte[] content) throws Exception {
        HttpURLConnection start = drive("POST", "/upload/drive/v3/files?uploadType=resumable");
        start.setDoOutput(true);
        try (OutputStream out = start.getOutputStream()) {
            out.write(("{\"name\":\"" + name + "\",\"mimeType\":\"text/plain\",\"parents\":[\"" + folder + "\"]}").getBytes(StandardCharsets.UTF_8));
        }
        HttpURLConnection put = (HttpURLConnection) new URL(start.getHeaderField("Location")).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("Authorization", "Bearer account:" + account);
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(content);
        }
        assertEquals(200, put.getResponseCode());
    }

    /** Waits until the log is on Drive and the sync has listed it there. */
    private void mirrored(String name) throws Exception {
        PageHost.waitUntil(() -> driveFiles().containsKey(name) && driveFiles().get(name).equals(DriveMirrorManager.instance.fileIds.get(name)));
    }

    /** The account's files in the app's Drive folder (or another space) by name, with their ids. */
    private Map<String, String> driveFiles() {
        return driveFiles("appDataFolder");
    }

    private Map<String, String> driveFiles(String space) {
        try {
            Map<?, ?> list = new Gson().fromJson(new InputStreamReader(drive("GET", "/drive/v3/files?spaces=" + space).getInputStream(), StandardCharsets.UTF_8), Map.class);
            Map<String, String> files = new HashMap<>();
            for (Object file : (List<?>) list.get("files")) {
                files.put((String) ((Map<?, ?>) file).get("name"), (String) ((Map<?, ?>) file).get("id"));
            }
            return files;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private byte[] driveContent(String id) {
        try {
            return drive("GET", "/drive/v3/files/" + id + "?alt=media").getInputStream().readAllBytes();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A request to the stand-in Drive API as this test's account. */
    private HttpURLConnection drive(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.start() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer account:" + account);
        return connection;
    }
}
