package com.welriria.apis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.AppPreferences;
import app.core.ResortConfig;
import app.core.ResortApp;
import app.core.TrackLogManager;
import geo.LatLng;
import model.ConfigDictionary;
import model.JsonArray;

/**
 * The 3D map of a day (the 3d button of a My Tracks day): the terrain image with the day's runs,
 * the glTF model copied out of the assets, and the scene's drag gesture. The device stand-in has
 * no AR, so the tests say it has.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Track3DMapTest {
    private TabViewController activity;
    private TrackViewController page;
    private List<double[]> fixes;
    private File modelDir;

    @Before
    public void setUp() throws Exception {
        activity = PageHost.launch();
        fixes = TrackDetailTest.storeDays();
        ResortApp.arSupported = true;
        Track3DMapFragment.assetsCopied = false;
        AppPreferences.putBoolean("showTrackSpeed", false);
        modelDir = new File(ResortApp.dataDir, "glTF");
        page = PageHost.open(activity, "My Tracks");
        TrackDetailTest.listsBothDays(page);
    }

    @After
    public void tearDown() {
        ResortApp.arSupported = false;
    }

    @Test
    public void theTerrainImageHasTheRunsColourAlongTheirProjectedPoints() throws Exception {
        Track3DMapFragment map = open();
        Bitmap terrain = BitmapFactory.decodeFile(new File(modelDir, "TerrainBase.jpg").getPath());
        ConfigDictionary log = TrackLogManager.INSTANCE.getCachedLog(map.getArguments().getString("logName"));
        for (Object item : ((JsonArray) log.get("logRuns")).items) {
            ConfigDictionary run = (ConfigDictionary) item;
            // past the circle that marks the run's start
            for (int i = run.getInt("trackStartPoint") + 3; i <= run.getInt("trackEndPoint"); i++) {
                LatLng point = new LatLng();
                point.latitude = fixes.get(i)[1];
                point.longitude = fixes.get(i)[2];
                PointF at = ResortConfig.projectPoint(point, ResortConfig.createGridTransform(map.mapConfig));
                // the image is drawn upside down, as the model's texture
                int pixel = terrain.getPixel(Math.round(at.x), terrain.getHeight() - 1 - Math.round(at.y));
                // the run's magenta, dimmed by its black edge and the JPEG
                assertTrue(Integer.toHexString(pixel), Color.red(pixel) - Color.green(pixel) > 60 && Color.blue(pixel) - Color.green(pixel) > 30);
            }
        }
    }

    @Test
    public void theModelIsCopiedOutWhenTheFolderIsNewAndWhenItExists() throws Exception {
        byte[] model;
        try (InputStream in = activity.getAssets().open("gltf/terrain/3D-Map.gltf")) {
            model = in.readAllBytes();
        }
        File copy = new File(modelDir, "3D-Map.gltf");
        for (File file : modelDir.exists() ? modelDir.listFiles() : new File[0]) {
            file.delete();
        }
        modelDir.delete();
        Track3DMapFragment map = open();
        assertArrayEquals(model, Files.readAllBytes(copy.toPath()));
        assertTrue(map.controller.getRenderable() != null);

        // A later start of the app finds the folder with an older model in it.
        activity.getSupportFragmentManager().popBackStack();
        PageHost.settle();
        Files.write(copy.toPath(), "{}".getBytes());
        Track3DMapFragment.assetsCopied = false;
        open();
        assertArrayEquals(model, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aDragOnTheMapTiltsAndTurnsItAsMapSceneControllerComputes() throws Exception {
        Track3DMapFragment map = open();
        MapSceneController controller = map.controller;
        float x = map.sceneView.getWidth() / 2f, y = map.sceneView.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        map.sceneView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            map.sceneView.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * i, MotionEvent.ACTION_MOVE, x + 10 * i, y + 5 * i, 0));
        }
        map.sceneView.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x + 100, y + 50, 0));
        PageHost.settle();

        // 0.1 degree a pixel: tilted by the vertical drag from the map's 45, turned by the horizontal one
        assertEquals(50, controller.latitude, 1e-4);
        assertEquals(10, controller.longitude, 1e-4);
        Quaternion expected = Quaternion.multiply(Quaternion.axisAngle(new Vector3(1, 0, 0), 50), Quaternion.axisAngle(new Vector3(0, 1, 0), 10));
        Quaternion turned = controller.getLocalRotation();
        assertArrayEquals(new float[] {expected.x, expected.y, expected.z, expected.w}, new float[] {turned.x, turned.y, turned.z, turned.w}, 1e-4f);
        assertEquals(500, map.sceneView.getScene().getCamera().getWorldPosition().z * map.sceneView.getWidth() / map.sceneView.getHeight(), 1e-2);
    }

    /** Taps the 3d button of this season's day. */
    private Track3DMapFragment open() {
        PageHost.row(page, TrackViewController.getSectionFor(page, "track_logs"), 1).findViewById(R.id.button3d).performClick();
        PageHost.settle();
        return (Track3DMapFragment) PageHost.top(activity);
    }
}
