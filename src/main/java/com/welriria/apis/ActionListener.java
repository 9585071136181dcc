package com.welriria.apis;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.welriria.SNOWKING.R;
import com.welriria.core.MapView;

import app.core.AppPreferences;
import app.core.ResortApp;
import app.dispatch.BaseMainActivity;
import geo.LocatableRect;
import geo.UserCallout;
import model.ConfigDictionary;
import model.JsonArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The base of the map pages: a Fragment that shows one of the resort's maps (maps, an array of map
 * dictionaries with "name", "image" and the projection keys) in a MapView. It keeps a floating
 * button for the page's panel (mapButton), a bar with one button a map when there are several
 * (bottomBar), and the callouts of followed users over the map (calloutList, each a HashMap with
 * "uDic" for the user's dictionary and "cview" for its UserCallout). Subclasses draw over the map
 * in onDelegateDraw and place the view in configureContext once the map is laid out.
 */
public class ActionListener extends Fragment {
	public BaseMainActivity host;
	public final Bundle args;
	public JsonArray maps;
	public int mapIndex, lockedMap = -1;
	public MapView mapView;
	public ViewGroup mapFrame;
	public View mapButton;
	public LinearLayout bottomBar;
	/** Preference key of the last map shown, and the saved-state key of the zoom and centre. */
	public String kMapIndexType = "mapIndex", kMapContextType = "mapContext";
	/** True when the zoom and centre came back from saved state, so the page keeps them. */
	public boolean contextRestored;
	public final Paint rectPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG), rectPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG),
					   pathPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG), pathPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final ArrayList<HashMap> calloutList = new ArrayList<HashMap>();
	private Bundle savedContext;
	private final float[] lastMatrix = new float[9];

	public ActionListener() {
		setArguments(new Bundle());
		args = getArguments();
	}

	@Override public void onCreate(Bundle save) {
		super.onCreate(save);
		host = (BaseMainActivity)getActivity();
		setHasOptionsMenu(true);
		if (maps == null)
			maps = new JsonArray();
		mapIndex = AppPreferences.getIntWithDefault(kMapIndexType);
		if (mapIndex < 0 || mapIndex >= maps.items.size())
			mapIndex = 0;
		if (save != null)
			savedContext = save.getBundle(kMapContextType);
		// A highlighted place: a wide white outline under a red line or a translucent red area.
		float density = ResortApp.density;
		pathPaintStroke.setStyle(Paint.Style.STROKE);
		pathPaintStroke.setStrokeJoin(Paint.Join.ROUND);
		pathPaintStroke.setStrokeCap(Paint.Cap.ROUND);
		pathPaintStroke.setColor(Color.WHITE);
		pathPaintStroke.setStrokeWidth(9 * density);
		pathPaintFill.set(pathPaintStroke);
		pathPaintFill.setColor(0xFFE54027);
		pathPaintFill.setStrokeWidth(5 * density);
		rectPaintStroke.setStyle(Paint.Style.STROKE);
		rectPaintStroke.setColor(0xFFE54027);
		rectPaintStroke.setStrokeWidth(3 * density);
		rectPaintFill.setStyle(Paint.Style.FILL);
		rectPaintFill.setColor(0x55E54027);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle save) {
		View view = inflater.inflate(R.layout.fragview_map, container, false);
		mapFrame = (ViewGroup)view;
		mapView = view.findViewById(R.id.mapView);
		mapView.delegate = this;
		mapButton = view.findViewById(R.id.mapButton);
		bottomBar = view.findViewById(R.id.bottomBar);
		int count = maps.items.size();
		for (int i = 0; count > 1 && i < count; ++i) {
			Button button = new Button(inflater.getContext());
			button.setText(maps.getDictionary(i).getString("name"));
			button.setOnClickListener(new MapButtonListener(this, i));
			bottomBar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		bottomBar.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (mapView != null && mapView.getDrawable() != null) {
			PointF center = mapView.getCenter();
			Bundle context = new Bundle();
			context.putInt("index", mapIndex);
			context.putFloat("zoom", mapView.getCurrentZoom());
			context.putFloat("x", center.x);
			context.putFloat("y", center.y);
			out.putBundle(kMapContextType, context);
		}
	}

	/** Keeps the page on one map: the map buttons and setMap leave it there. */
	public void setLockedMap(int index) {
		lockedMap = index;
		mapIndex = index;
	}

	/** Shows map index (its image from the drawable named by "image"), then places the view. */
	public void loadMap(int index) {
		if (index < 0 || index >= maps.items.size())
			return;
		mapIndex = index;
		ConfigDictionary map = maps.getDictionary(index);
		mapView.setImageDrawable(ResortApp.getDrawableByName(map.getString("image")));
		for (int i = 0; i < bottomBar.getChildCount(); ++i)
			bottomBar.getChildAt(i).setSelected(i == index);
		contextRestored = savedContext != null && savedContext.getInt("index", -1) == index;
		mapView.runWhenSized(new MapButtonListener(this, MapButtonListener.APPLY_CONTEXT));
	}

	/** Fits the zoom range to the view, restores a saved zoom and centre, and lets the page place the view. */
	public void applyContext() {
		mapView.fitZoomLimits(ResortApp.density);
		if (contextRestored) {
			mapView.setZoom(savedContext.getFloat("zoom"));
			mapView.centerOn(savedContext.getFloat("x"), savedContext.getFloat("y"));
			savedContext = null;
		}
		configureContext();
		contextRestored = false;
	}

	/** Shows another map, unless the page is locked to one; the choice is kept for the next visit. */
	public void setMap(int index) {
		if (index == mapIndex || index < 0 || index >= maps.items.size() || (lockedMap >= 0 && index != lockedMap))
			return;
		AppPreferences.putInt(index, kMapIndexType);
		loadMap(index);
		if (host != null)
			host.invalidateOptionsMenu();
	}

	/** Draws over the map, in view coordinates, after the map image. */
	public void onDelegateDraw(android.graphics.Canvas canvas) {
		drawLocatableObjects();
	}

	/** Places the view once the map is laid out; true when it centred the view itself. */
	public boolean configureContext() {
		return false;
	}

	/** A tap on the map shows or hides the bar of map buttons when there are several maps. */
	public void touched(MotionEvent event, PointF imagePoint) {
		if (maps.items.size() > 1)
			bottomBar.setVisibility(bottomBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/** Shows the floating panel button and lets a long press on the map open the panel. */
	public void setPopupEnabled(boolean enabled) {
		View.OnLongClickListener listener = enabled && this instanceof View.OnLongClickListener ? (View.OnLongClickListener)this : null;
		mapView.setOnLongClickListener(listener);
		mapView.setLongClickable(listener != null);
		mapButton.setOnClickListener(listener == null ? null : new MapButtonListener(this, MapButtonListener.SHOW_PANEL));
		mapButton.setVisibility(listener != null ? View.VISIBLE : View.GONE);
	}

	public ConfigDictionary currentMap() {
		return maps.getDictionary(mapIndex);
	}

	public float horizontalPixelsPerMeter() {
		return (float)Math.abs(currentMap().getDouble("hPixelsPerMeter"));
	}

	public float verticalPixelsPerMeter() {
		return (float)Math.abs(currentMap().getDouble("vPixelsPerMeter"));
	}

	/** Degrees from the map's up direction to north. */
	public float northRotation() {
		return (float)currentMap().getDouble("northRotation");
	}

	/** Moves the followed users' callouts with the map when it was zoomed or scrolled. */
	public void drawLocatableObjects() {
		float[] values = new float[9];
		mapView.getImageMatrix().getValues(values);
		boolean moved = !java.util.Arrays.equals(values, lastMatrix);
		System.arraycopy(values, 0, lastMatrix, 0, 9);
		// Right after an update the callouts animate to their new places, so this frame leaves them.
		if (UserCallout.updateGeneration != 0) {
			UserCallout.updateGeneration = 0;
			moved = false;
		}
		for (HashMap hash : calloutList) {
			LocatableRect rect = (LocatableRect)((ConfigDictionary)hash.get("uDic")).get("rect");
			UserCallout callout = (UserCallout)hash.get("cview");
			callout.setVisibility(rect.mapIndex == mapIndex ? View.VISIBLE : View.INVISIBLE);
			if (moved)
				callout.placeAt(rect.center);
		}
	}

	public HashMap locatableObjectForUser(ConfigDictionary uDic) {
		String name = uDic.getString("name");
		for (HashMap hash : calloutList) {
			if (name != null && name.equals(((ConfigDictionary)hash.get("uDic")).getString("name")))
				return hash;
		}
		return null;
	}

	public void addLocatableObjectForUser(ConfigDictionary uDic) {
		UserCallout callout = new UserCallout(mapView, uDic.getString("name"));
		mapFrame.addView(callout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		callout.placeAt(((LocatableRect)uDic.get("rect")).center);
		HashMap hash = new HashMap();
		hash.put("uDic", uDic);
		hash.put("cview", callout);
		calloutList.add(hash);
	}

	public void removeLocatableObject(HashMap hash) {
		mapFrame.removeView((View)hash.get("cview"));
		calloutList.remove(hash);
	}

	public void clearLocatableObjects() {
		for (HashMap hash : calloutList)
			mapFrame.removeView((View)hash.get("cview"));
		calloutList.clear();
	}
}
