package com.welriria.apis;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.SceneView;
import com.welriria.SNOWKING.R;

import com.google.ar.sceneform.Scene;
import app.core.AppPreferences;
import app.core.GridTransform;
import app.core.LiftStatus;
import app.core.LiftPoint;
import app.core.ResortApi;
import app.core.ResortApp;
import app.core.TrackLogManager;
import app.dispatch.BaseMainActivity;
import model.ImageData;
import model.JsonArray;
import model.NumberValue;
import model.ConfigDictionary;
import com.google.ar.sceneform.rendering.ModelRenderable;
import geo.LatLng;
import geo.SampleBuffer;
import app.ui.BarsListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Track3DMapFragment extends androidx.fragment.app.Fragment implements BarsListener {
	public static File modelDir;
	public static boolean assetsCopied;

	public Bundle arguments;
	public BaseMainActivity host;
	public SceneView sceneView;
	public ConfigDictionary mapConfig;
	public Uri modelUri;
	public MapSceneController controller;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.arguments = getArguments();
		host = (BaseMainActivity)getActivity();
		// Only the first entry of glTFMaps is used.
		mapConfig = (ConfigDictionary) ((JsonArray) ResortApp.resortApi.resort.get("glTFMaps")).get(0);
		modelUri = Uri.fromFile(new File(modelDir, "3D-Map.gltf"));

		// Draw a base terrain image for the day

		Bitmap baseBMP, logBMP;

		Resources res;
		int resId;
		BitmapFactory.Options opts;
		
		ConfigDictionary log = TrackLogManager.INSTANCE.getCachedLog(arguments.getString("logName"));
		JsonArray logRuns = (JsonArray) log.get("logRuns");
		ArrayList logPoints = ((JsonArray) log.get("logPoints")).items;


		Path crumbPath = new Path();
		// This is the radius of the circle that marks the start of each run.
		float s = 6.6666665f;
		GridTransform mapTransform = ResortApi.createGridTransform(mapConfig);
		SampleBuffer sampleBuffer = new SampleBuffer();
		
		for (Object record : logRuns.items) {
			ConfigDictionary run = (ConfigDictionary)record;
			if (!run.getBoolean("trackEnabled"))
				continue;
				
			int p = (int) ((NumberValue) run.get("trackStartPoint")).longValue;
			int p1 = (int) ((NumberValue) run.get("trackEndPoint")).longValue;
			int trackCount = 0;

			// trackStartPoint and trackEndPoint are both inclusive indices into logPoints. For
			// example, 10 to 12 adds three samples.
			while (p <= p1) {
				sampleBuffer.add((ImageData) logPoints.get(p++));
				
				// The projected point is sampleBuffer.current after each add, not the raw log
				// point.
				PointF c = ResortApi.projectPoint(sampleBuffer.current, mapTransform);
				// Points projecting to zero or negative x or y are dropped. The first kept point
				// of each run gets a circle, then a moveTo back to its centre so the following
				// lineTo calls start there and not on the circle's edge.
				if (c.x > 0 && c.y > 0) {
					if (trackCount++ == 0) {
						crumbPath.addCircle(c.x, c.y, s, Path.Direction.CW);
						crumbPath.moveTo(c.x, c.y);
					}
					else
						crumbPath.lineTo(c.x, c.y);
				}
			}
		}
		
		
		opts = new BitmapFactory.Options();
		// The bitmap must be mutable because a Canvas is built on it below. Canvas rejects
		// immutable bitmaps.
		opts.inMutable = true;
		
		// The summer image is tried only in summer. Any lookup returning 0 falls back to the
		// winter image.
		resId = ResortApp.resortApi.summer ? ResortApp.getDrawableResId(mapConfig.getString("baseName")+"summer") : 0; 
		if (resId == 0)
			resId = ResortApp.getDrawableResId(mapConfig.getString("baseName")+"winter"); 

		res = ResortApp.appContext.getResources();
		baseBMP = BitmapFactory.decodeResource(res, resId, opts);

		Canvas canvas = new Canvas(baseBMP);
		// This mirrors vertically about the centre. Everything drawn afterwards, including the log
		// image and the lift lines, is flipped on the base bitmap.
		canvas.scale(1f, -1f, canvas.getWidth()/2f, canvas.getHeight()/2f);

		logBMP = TrackLogManager.INSTANCE.renderLogImage(log, -1, crumbPath);
		canvas.drawBitmap(logBMP, 0, 0, null);

		
		// Configure a paint brush
		
		Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
		brush.setStyle(Paint.Style.STROKE);
		brush.setStrokeCap(Paint.Cap.ROUND);
		if (AppPreferences.getBooleanPref("showTrackSpeed"))
			brush.setColor(Color.RED);
		else
			brush.setColor(Color.YELLOW);
		
		// Draw the ski lifts
		
		crumbPath.reset();
		ArrayList lifts = LiftStatus.getStatus().lifts.items;
		PointF p1, p2;
		LatLng ll;
		
		for (Object liftRecord : lifts) {
			ConfigDictionary lift = (ConfigDictionary)liftRecord;
			// Each lift with a topPoint adds its own separate segment from basePoint to topPoint.
			if (!lift.map.containsKey("topPoint"))
				continue; // not all lifts have a top point
				
			LiftPoint lp1 = (LiftPoint)lift.get("basePoint");
			LiftPoint lp2 = (LiftPoint)lift.get("topPoint");
			ll = new LatLng();
			// originX is used as latitude and originY as longitude.
			ll.latitude = lp1.originX;  ll.longitude = lp1.originY;
			p1 = ResortApi.projectPoint(ll, mapTransform);
			crumbPath.moveTo(p1.x, p1.y);

			ll.latitude = lp2.originX;  ll.longitude = lp2.originY;
			p2 = ResortApi.projectPoint(ll, mapTransform);
			crumbPath.lineTo(p2.x, p2.y);
		}
		

		// render the path to the terrain image

		brush.setStrokeWidth(ResortApp.density*1.25f);
		if (!canvas.quickReject(crumbPath, Canvas.EdgeType.AA))
			canvas.drawPath(crumbPath, brush);

		try {
			File mapFile = new File(modelDir, "TerrainBase.jpg");
			FileOutputStream os = new FileOutputStream(mapFile);
			try {
				// The terrain image is written as JPEG at quality 100. A write failure is only logged,
				// and onCreate still completes.
				baseBMP.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.flush();
			} finally {
				os.close();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragview_gltf, container, false);
		sceneView = v.findViewById(R.id.scene_view);
		
		ModelRenderable.Builder builder = ModelRenderable.builder();
		builder.setSource(host, modelUri, true);
		builder.setIsFilamentGltf(true);

		builder.build().thenAccept(new SceneSetupConsumer(this))
				.exceptionally(new ModelLoadFailure(this));

		sceneView.getRenderer().setClearColor(new com.google.ar.sceneform.rendering.Color(Color.WHITE));
		Scene scene = sceneView.getScene();
		scene.setOnTouchListener(new ResultCallback(this, 3));

		sceneView.addOnLayoutChangeListener(new SceneLayoutListener(this));

		return v;
	}

	  @Override
	  public void onStart() {
		super.onStart();
		ResortApp.logScreenView("Map", "3D Map: Tracks");
	  }

	  @Override
	  public void onDestroy() {
		sceneView.destroy();
		super.onDestroy();
	  }

	  @Override
	  public void onPause() {
		sceneView.pause();
		super.onPause();
	  }

	  @Override
	  public void onResume() {
		super.onResume();

		try {
		  sceneView.resume();
		} catch (CameraNotAvailableException ex) {
		  // Any failure to resume the scene view is rethrown, so it ends the app, not just the
		  // map.
		  throw new AssertionError("Failed to resume SceneView", ex);
		  
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		
		host.scheduleBarsHide();
	  }


	@Override
	public void showBars(boolean isVisible) {
		// called when bars are hidden or shown   
	}
}
