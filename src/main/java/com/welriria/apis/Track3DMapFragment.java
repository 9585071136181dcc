/*
 * Shows a day's tracks on a 3D terrain model. onCreate projects each enabled run of the logged day
 * onto the first glTF map's grid and draws them, with lift lines, onto the season's base image. It
 * saves the result as "TerrainBase.jpg" in modelDir. onCreateView then loads "3D-Map.gltf" from
 * the same directory into a SceneView and hands setup, load failure, touch and layout events to
 * helper objects. modelDir must be set before onCreate, and the scene view is paused, resumed and
 * destroyed with the fragment.
 */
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
import app.core.ResortConfig;
import app.core.ResortApp;
import app.core.TrackLogManager;
import app.dispatch.BaseMainActivity;
import model.DataValue;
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
	/**
	 * Shared by all instances: the model uri and the terrain image are both resolved against it.
	 */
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
		// Only the first "glTFMaps" entry of the resort is used.
		mapConfig = (ConfigDictionary) ((JsonArray) ResortApp.resortApi.resort.get("glTFMaps")).get(0);
		modelUri = Uri.fromFile(new File(modelDir, "3D-Map.gltf"));

		// Draw a base terrain image for the day

		Bitmap baseBMP, logBMP;

		Resources resources;
		int resId;
		BitmapFactory.Options opts;
		
		// The day to draw is chosen by the "logName" argument.
		ConfigDictionary log = TrackLogManager.INSTANCE.getCachedLog(arguments.getString("logName"));
		JsonArray logRuns = (JsonArray) log.get("logRuns");
		ArrayList logPoints = ((JsonArray) log.get("logPoints")).items;


		Path crumbPath = new Path();
		float startRadius = 6.6666665f;
		GridTransform mapTransform = ResortConfig.createGridTransform(mapConfig);
		SampleBuffer sampleBuffer = new SampleBuffer();
		
		for (Object record : logRuns.items) {
			ConfigDictionary run = (ConfigDictionary)record;
			if (!run.getBoolean("trackEnabled"))
				continue;
				
			// Start and end are inclusive indexes into logPoints, so a run from 10 to 12 decodes
			// three points.
			int index = (int) ((NumberValue) run.get("trackStartPoint")).longValue;
			int endIndex = (int) ((NumberValue) run.get("trackEndPoint")).longValue;
			int trackCount = 0;

			while (index <= endIndex) {
				// One buffer decodes every point in order, and its current value is projected
				// straight after.
				sampleBuffer.decode((DataValue) logPoints.get(index++));
				
				PointF point = ResortConfig.projectPoint(sampleBuffer.current, mapTransform);
				// Points that project to x or y of zero or less are skipped. The first kept point
				// of each run gets a start circle, then a moveTo so the following line starts at
				// that point rather than on the circle's edge.
				if (point.x > 0 && point.y > 0) {
					if (trackCount++ == 0) {
						crumbPath.addCircle(point.x, point.y, startRadius, Path.Direction.CW);
						crumbPath.moveTo(point.x, point.y);
					}
					else
						crumbPath.lineTo(point.x, point.y);
				}
			}
		}
		
		
		opts = new BitmapFactory.Options();
		// A mutable bitmap is needed because a Canvas is built on it below; an immutable one would
		// make the Canvas constructor throw.
		opts.inMutable = true;
		
		// In summer the "<baseName>summer" image is used if it exists; a result of 0 falls back to
		// "<baseName>winter".
		resId = ResortApp.resortApi.summer ? ResortApp.getDrawableResId(mapConfig.getString("baseName")+"summer") : 0; 
		if (resId == 0)
			resId = ResortApp.getDrawableResId(mapConfig.getString("baseName")+"winter"); 

		resources = ResortApp.appContext.getResources();
		baseBMP = BitmapFactory.decodeResource(resources, resId, opts);

		Canvas canvas = new Canvas(baseBMP);
		// The vertical flip around the center applies to everything drawn afterwards, so the log
		// image and lift lines are mirrored top to bottom.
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
		// The path was cleared just above, so from here it holds only lift segments, drawn with
		// the red or yellow brush.
		ArrayList lifts = LiftStatus.getStatus().lifts.items;
		PointF base, top;
		LatLng latLng;
		
		for (Object liftRecord : lifts) {
			ConfigDictionary lift = (ConfigDictionary)liftRecord;
			// Lifts without a "topPoint" are skipped.
			if (!lift.map.containsKey("topPoint"))
				continue; // not all lifts have a top point
				
			LiftPoint basePoint = (LiftPoint)lift.get("basePoint");
			LiftPoint topPoint = (LiftPoint)lift.get("topPoint");
			latLng = new LatLng();
			// One LatLng is reused for base and top, which works because each projection is read
			// right away; originX is used as latitude and originY as longitude.
			latLng.latitude = basePoint.originX;  latLng.longitude = basePoint.originY;
			base = ResortConfig.projectPoint(latLng, mapTransform);
			crumbPath.moveTo(base.x, base.y);

			latLng.latitude = topPoint.originX;  latLng.longitude = topPoint.originY;
			top = ResortConfig.projectPoint(latLng, mapTransform);
			crumbPath.lineTo(top.x, top.y);
		}
		

		// render the path to the terrain image

		brush.setStrokeWidth(ResortApp.density*1.25f);
		// Drawing is skipped when the path's bounds fall wholly outside the canvas clip.
		if (!canvas.quickReject(crumbPath, Canvas.EdgeType.AA))
			canvas.drawPath(crumbPath, brush);

		try {
			File mapFile = new File(modelDir, "TerrainBase.jpg");
			FileOutputStream out = new FileOutputStream(mapFile);
			try {
				// The image is written at full JPEG quality; any failure is only printed, and the
				// fragment goes on with whatever file is already there.
				baseBMP.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragview_gltf, container, false);
		sceneView = view.findViewById(R.id.scene_view);
		
		ModelRenderable.Builder builder = ModelRenderable.builder();
		builder.setSource(host, modelUri, true);
		builder.setIsFilamentGltf(true);

		// The model loads asynchronously: on success SceneSetupConsumer receives it, and on
		// failure ModelLoadFailure handles the exception.
		builder.build().thenAccept(new SceneSetupConsumer(this))
				.exceptionally(new ModelLoadFailure(this));

		sceneView.getRenderer().setClearColor(new com.google.ar.sceneform.rendering.Color(Color.WHITE));
		Scene scene = sceneView.getScene();
		scene.setOnTouchListener(new ResultCallback(this, 3));

		sceneView.addOnLayoutChangeListener(new SceneLayoutListener(this));

		return view;
	}

	  @Override
	  public void onStart() {
		super.onStart();
		ResortApp.logScreenView("Map", "3D Map: Tracks");
	  }

	  @Override
	  public void onDestroy() {
		// The scene view is released before the fragment's own teardown.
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
		  // A missing camera becomes an AssertionError and any other failure a RuntimeException,
		  // so a failed resume stops the app instead of leaving a dead scene.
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
