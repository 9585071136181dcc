package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.Player;

import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppPreferences;
import app.core.ResortApp;
import app.core.WebcamRepository;
import model.ConfigDictionary;
import server.StubServer;

/** Webcams (issue 10): the list from the feed, a camera's view through the image cache, the live stream, a failed image. */
@RunWith(RobolectricTestRunner.class)
public class WebcamsTest {
    private static final String FEED = "/getWebcamFeed?resortId=snowking";
    private static final String CAMS = "https://cams.resort.example/webcams/";
    private static final String CAMERAS = "["
            + "{\"isActive\":true,\"name\":\"Summit\",\"staticImageUrl\":\"" + CAMS + "summit.png\"},"
            + "{\"isActive\":true,\"name\":\"Base Lodge\",\"staticImageUrl\":\"" + CAMS + "base.png\"},"
            + "{\"name\":\"Old Lift\",\"staticImageUrl\":\"" + CAMS + "base.png\"},"
            + "{\"isActive\":true,\"name\":\"Ridge\",\"staticImageUrl\":\"" + CAMS + "ridge.png\",\"placeholderUrl\":\"" + CAMS + "village.png\"},"
            + "{\"isActive\":true,\"name\":\"Gully\",\"staticImageUrl\":\"" + CAMS + "gully.png\"}]";
    private TabViewController activity;
    private CamViewController page;

    /** Publishes the feed, starts the app as a fresh install (no feed read yet, so its start fetches this one) and opens Webcams once the feed's cameras are listed. */
    private void open(String feed, int cameras) throws Exception {
        PageHost.publish(FEED, feed);
        WebcamRepository.instance = null;
        AppPreferences.prefs.edit().remove("lastCamsCheck").remove("lastCamsETag").commit();
        activity = PageHost.launch();
        PageHost.waitUntil(() -> WebcamRepository.getInstance().cams.items.size() == cameras);
        page = PageHost.open(activity, "Webcams");
    }

    @After
    public void tearDown() throws Exception {
        PageHost.publish(FEED, Files.readString(Paths.get("stubs/server/data/webcams/snowking.json")));
        activity.finish();
        // later tests start from the shipped feed again
        new File(ResortApp.cacheDir, "CamsList.plist").delete();
        AppPreferences.prefs.edit().remove("lastCamsCheck").remove("lastCamsETag").commit();
        WebcamRepository.instance = null;
    }

    /** The image the list row of a camera shows, once its load has ended. */
    private Bitmap rowImage(int section) throws InterruptedException {
        ConfigDictionary camera = (ConfigDictionary) WebcamRepository.getInstance().cams.get(section);
        PageHost.row(page, section, 0);
        PageHost.waitUntil(() -> camera.get("request") == null);
        return ((BitmapDrawable) ((ImageView) PageHost.row(page, section, 0).findViewById(R.id.cellImage)).getDrawable()).getBitmap();
    }

    /** Taps a camera's row as the user does and returns the viewer shown. */
    private CameraController openCamera(int section) throws InterruptedException {
        rowImage(section);
        PageHost.row(page, section, 0).findViewById(R.id.cellImage).performClick();
        PageHost.settle();
        return (CameraController) PageHost.top(activity);
    }

    @Test
    public void theListShowsTheFeedsActiveCamerasUnderThePlistsHeaders() throws Exception {
        open(CAMERAS, 4);
        // Cams.plist: titleInHeader, no separator row; the feed: the cameras, those without isActive left out
        assertEquals(List.of("Summit", "Base Lodge", "Ridge", "Gully"), List.of(page.titleForHeaderInSection(0),
                page.titleForHeaderInSection(1), page.titleForHeaderInSection(2), page.titleForHeaderInSection(3)));
        assertEquals(1, page.numberOfRowsInSection(0));
        assertEquals(160, rowImage(1).getWidth());
        assertTrue(PageHost.row(page, 1, 0).findViewById(R.id.cellImage).isEnabled());
    }

    @Test
    public void aCameraOpensItsCachedImageFittedToTheView() throws Exception {
        open(CAMERAS, 4);
        CameraController viewer = openCamera(1);
        Bitmap shown = ((BitmapDrawable) viewer.imageView.getDrawable()).getBitmap();
        assertEquals("Base Lodge", viewer.nameView.getText().toString());
        assertEquals(View.GONE, viewer.modeButton.getVisibility());
        // the zoom is fitted so that the 160x90 picture covers the view
        float cover = Math.max(viewer.imageView.getWidth() / 160f, viewer.imageView.getHeight() / 90f);
        assertEquals(cover, viewer.imageView.getCurrentZoom(), 0.01f);

        viewer.getView().findViewById(R.id.closeButton).performClick();
        PageHost.settle();
        assertSame(page, PageHost.top(activity));
        // the second open takes the same picture from the cache, with no new load
        long hits = WebcamRepository.getInstance().imageCache.hitCount();
        CameraController again = openCamera(1);
        assertSame(shown, ((BitmapDrawable) again.imageView.getDrawable()).getBitmap());
        assertTrue(WebcamRepository.getInstance().imageCache.hitCount() > hits);
    }

    @Test
    public void aLiveCameraPreparesThePlayerOnItsStream() throws Exception {
        // the shipped feed's live camera, its stream held by the stand-in server
        open(Files.readString(Paths.get("stubs/server/data/webcams/snowking.json")), 3);
        CameraController viewer = openCamera(0);
        assertEquals(View.VISIBLE, viewer.modeButton.getVisibility());
        assertEquals(Player.STATE_IDLE, viewer.player.getPlaybackState());

        viewer.modeButton.performClick();
        assertEquals(StubServer.start() + "/webcams/live/summit?format=m3u8", viewer.player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(viewer.player.getPlayWhenReady());
        assertEquals(View.VISIBLE, viewer.videoView.getVisibility());
        assertEquals(View.GONE, viewer.imageView.getVisibility());
        assertEquals("Summit \u25C9", viewer.nameView.getText().toString());
        // the player reads the stand-in server's stream (a one-frame video) until it is ready
        PageHost.waitUntil(() -> viewer.player.getPlaybackState() == Player.STATE_READY);

        // back to the still image: the player stops
        viewer.modeButton.performClick();
        assertEquals(Player.STATE_IDLE, viewer.player.getPlaybackState());
        assertEquals(View.VISIBLE, viewer.imageView.getVisibility());
    }

    @Test
    public void aFailedImageFallsBackToThePlaceholders() throws Exception {
        open(CAMERAS, 4);
        // the feed's placeholder picture when it names one
        assertEquals(160, rowImage(2).getWidth());
        // else the page's own placeholder, and the row can't be opened
        assertSame(CamViewController.getPlaceholder(page), rowImage(3));
        assertFalse(PageHost.row(page, 3, 0).findViewById(R.id.cellImage).isEnabled());
    }
}
