/*
 * Draws a ski-area map screen with overlays and switches between live location, single-trail,
 * track-replay and other modes set by an integer at creation. newInstance stores the mode in args
 * and keeps either the trail dictionary or the log file name. onCreateView then fills the per-map
 * Path arrays through setDayLog or setTrailPaths and loads the first map that has content.
 * onDelegateDraw paints trails, lift markers, the position marker or the replay bead in image
 * coordinates. Position, heading and shared-group updates arrive through newPoint, newHeading and
 * updateFollowedUsers, while a replay advances through updatePath, onAnimationEnd and
 * replayHandler.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import model.StringValue;
import model.DataValue;
import model.JsonArray;
import model.JsonValue;
import model.NumberValue;
import model.ConfigDictionary;
import model.PathSegment;
import com.welriria.SNOWKING.R;
import com.welriria.core.MapView;
import app.core.AppPreferences;
import app.core.ConfigUtils;
import app.core.DateParser;
import app.core.CloudApi;
import app.core.LiftStatus;
import app.core.LocationTracker;
import app.core.ResortApp;
import app.core.TrackLogManager;
import app.core.TrailStatus;
import androidx.appcompat.app.AlertDialog;
import dialog.AlertBuilder;
import app.dispatch.PromptDialogListener;
import geo.LatLng;
import geo.LocatableRect;
import geo.MarkerLabel;
import geo.SampleBuffer;
import geo.UserCallout;
import ui.MapController;
import listeners.PositionListener;
import androidx.core.internal.view.SupportMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MapScrollViewController extends ActionListener implements PositionListener, View.OnLongClickListener, MapController, Animation.AnimationListener
{
	/**
	 * Argument key for the mode; newInstance writes the same literal "trailMode", and onCreate
	 * reads it back through this constant.
	 */
	public static final String ktrailMode = "trailMode";
	/**
	 * Mode values also index screenNameSuffixes in onStart, so they must stay from 0 to 3.
	 */
	public static final int VMODE_LOCATE = 0,
							VMODE_TRAILS = 1,
							VMODE_SUMMER = 2,
							VMODE_TRACKS = 3;
	private static final String[] screenNameSuffixes = { "", ": Show Trail", "", ": Show Tracks" };
	//DRAWING
	private Animation trackAnimation;
	/**
	 * beadImage is the plain position dot and the replay bead; headImage is used in its place once
	 * a heading is known. markerImage points at one of the two.
	 */
	private BitmapDrawable beadImage, headImage, markerImage;
	private Drawable gpsIcon;
	/**
	 * Marker bounds in map-image coordinates; null means no marker is drawn in locate mode.
	 */
	private RectF markerRect = null;
	PointF markerPoint,  prevPoint;
	/**
	 * Stays NaN until newHeading first runs; newPoint uses that to choose beadImage over
	 * headImage.
	 */
	private float currentHeading =  Float.NaN;
	/**
	 * Indexed by map index, with six slots from setDayLog or setTrailPaths; still null in locate
	 * mode, which newPoint uses to tell the modes apart.
	 */
	Path[] logPaths;
	JsonArray[] logTracks;
	Bitmap trackBitmap;
	protected int displayMode;
	/**
	 * needScrollToFriend is set by updateFollowingState and cleared after the first newly added
	 * friend is centred on.
	 */
	boolean needScrollToFriend, needZoom;
	/**
	 * When true, the next in-bounds newPoint switches to that map and centres on the user, and an
	 * out-of-bounds point raises the alert; both paths clear it.
	 */
	boolean showMe;
	private boolean showGroomed, showClosed, showLifts;
	private Location currentLocation = new Location("gps");
	
	protected IntentFilter filter;
	protected ConfigDictionary dictionary = null;
	
	/**
	 * Registered in onStart and unregistered in onStop, only in locate and trail modes, using the
	 * filter built in onCreateView.
	 */
	protected BroadcastReceiver receiver = new ControllerBroadcastReceiver(this, 1);
	
	//REPLAY
	private Handler replayHandler;
	/**
	 * Divisor applied to real time gaps between samples during replay, taken from replayRates in
	 * onCreateView.
	 */
	double replayRate;
	/**
	 * Cursor into logTracks[mapIndex]: which run, and which sample within that run, updatePath
	 * draws next.
	 */
	int replayTrackIndex, replayTrackPoint;
	private final double[] replayRates = new double[] {5,10,15,20,25};
	/**
	 * Timestamp of the previous replayed sample; updatePath subtracts it to size the next
	 * animation.
	 */
	double replayTrackTime;
	
	/**
	 * Reused on every frame to read the replay animation's current translation without allocating.
	 */
	private final Transformation mTransformation = new Transformation();
	
	@Override public void onAnimationStart(Animation animation)
	{
	}
	
	/**
	 * Posted to replayHandler by onAnimationEnd, by updatePath between runs, and cancelled before
	 * a new replay or a share.
	 */
	private final Runnable nextPathStep = new PendingAction(this, 0);
	
	@Override public void onAnimationEnd(Animation animation)
	{
		// postAtFrontOfQueue runs the next step ahead of other queued main-thread messages, which
		// keeps the gap between replay segments short.
		replayHandler.postAtFrontOfQueue(nextPathStep);
	}
	
	@Override public void onAnimationRepeat(Animation animation)
	{
	}
	
	/**
	 * Scratch rectangles reused by invalidateMarkerRect so that redraw requests during animation
	 * allocate nothing.
	 */
	private final RectF invalidRect = new RectF(); private final Rect roundedRect = new Rect();
	
	/**
	 * Maps an image-space rectangle through the view's image matrix into view pixels, rounds
	 * outward and widens it by 20 pixels on each side, then invalidates only that area. A null
	 * rect does nothing.
	 */
	private void invalidateMarkerRect(RectF rect)
	{
		if (rect != null)
		{
			mapView.getImageMatrix().mapRect(invalidRect, rect);
			invalidRect.roundOut(roundedRect); roundedRect.inset(-20, -20);
			mapView.invalidate(roundedRect);
		}
	}
	
	/**
	 * Centres markerImage on markerPoint and scales it by maxZoom/currentZoom. For example, max
	 * zoom 4 and current zoom 2 give scale 2, so a 40-pixel icon spans 80 image units. markerPoint
	 * must already be set.
	 */
	private void configureMarkerRect()
	{
		float scale = mapView.getMaxZoom() / mapView.getCurrentZoom();
		float halfWidth = markerImage.getIntrinsicWidth() * scale / 2, halfHeight =  markerImage.getIntrinsicHeight() * scale / 2;
		markerImage.setBounds(new Rect((int)(markerPoint.x - halfWidth), (int)(markerPoint.y - halfHeight), (int)(markerPoint.x + halfWidth), (int)(markerPoint.y + halfHeight)));
		markerRect = new RectF(markerPoint.x - halfWidth, markerPoint.y - halfHeight, markerPoint.x + halfWidth, markerPoint.y + halfHeight);
	}
	
	/**
	 * Defaults to the live-location mode.
	 */
	public static MapScrollViewController newInstance(ConfigDictionary dict)
	{
		return newInstance(dict, VMODE_LOCATE);
	}
	
	/**
	 * Track mode keeps only the log file name derived from the dictionary's logDate, so dictionary
	 * stays null there. The other modes keep the dictionary for setTrailPaths and lockedMap.
	 */
	public static MapScrollViewController newInstance(ConfigDictionary dict, int mode)
	{
		MapScrollViewController controller = new MapScrollViewController();
		controller.args.putBoolean("rotatable", true);
		controller.args.putInt("trailMode", mode);
		if (mode == VMODE_TRACKS)
			controller.args.putString("logName", TrackLogManager.fileNameFor(dict.getDate("logDate")));
		else
			controller.dictionary = dict;
		controller.kMapIndexType = "trailMapIndex";
		controller.kMapContextType = "trailContext";
		return controller;
	}
	
	/**
	 * maps is assigned before super.onCreate runs. The lockedMap value is read as a StringValue
	 * and converted to an int.
	 */
	@Override public void onCreate(Bundle save)
	{
		maps = ResortApp.resortApi.getMaps();
		super.onCreate(save);
		if (dictionary != null && dictionary.get("lockedMap") != null)
			setLockedMap(((StringValue)dictionary.get("lockedMap")).intValue());
		displayMode = getArguments().getInt(ktrailMode, VMODE_LOCATE);
		beadImage = (BitmapDrawable)ResortApp.instance.getDrawable(R.drawable.indicator);
		headImage = (BitmapDrawable)ResortApp.instance.getDrawable(R.drawable.headindicator);
		linePaint.setStyle(Paint.Style.STROKE);
		// Trail line width is 6.6666665 density-independent units, scaled by screen density.
		linePaint.setStrokeWidth(ResortApp.density * 6.6666665F);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	private final Paint outlinePaint = new Paint(),
						linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	RectF outlineBounds = new RectF();
	
	/**
	 * drawLocatableObjects runs outside the image matrix. Everything after canvas.concat is drawn
	 * in map-image coordinates and undone by the final restore.
	 */
	@Override public void onDelegateDraw(Canvas canvas)
	{	
		drawLocatableObjects();
		
		canvas.save();
		Matrix imageMatrix = mapView.getImageMatrix();
		canvas.concat(imageMatrix);
		if (displayMode == VMODE_TRACKS)
		{
			// The pre-rendered day track from loadMap is drawn at the image origin, under the
			// moving bead.
			if (trackBitmap != null)
				canvas.drawBitmap(trackBitmap, 0, 0, null);
			if (trackAnimation != null)
			{
				// The bead's bounds sit at the previous point; the animation's current translation
				// moves it toward the next point. Invalidating its rect each frame keeps frames
				// coming until the animation ends.
				trackAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
				canvas.concat(mTransformation.getMatrix());
				beadImage.draw(canvas);
				invalidateMarkerRect(markerRect);
			}
		}
		else if (displayMode == VMODE_LOCATE)
		{
			// Winter-only overlays, trail status and lift markers, are not drawn when the resort
			// API reports summer.
			if (!ResortApp.resortApi.summer)
			{	boolean hardwareAccelerated = canvas.isHardwareAccelerated();
				JsonArray radarData = TrailStatus.getInstance().trailData;
				// Each trail entry carries a shape per map under the key from
				// TrailStatus.shapeKeys, so mapIndex picks this map's geometry.
				if (radarData != null)
				{	String kShape = TrailStatus.shapeKeys[mapIndex];
					for (Object radarTrail : radarData.items)
					{	ConfigDictionary radarScreenTrail = (ConfigDictionary)radarTrail;
						PathSegment informalTrail = (PathSegment)radarScreenTrail.get(kShape);
						if (informalTrail != null)
						{	Path trailPath = informalTrail.path;
							// quickReject culls off-screen paths only on software canvases; on
							// hardware-accelerated canvases every path is submitted.
							if (hardwareAccelerated || !canvas.quickReject(trailPath))
							{
								JsonValue status = radarScreenTrail.get("runStatus");
								// A present, false runStatus marks a closed trail, drawn only when
								// showClosed is on. Open trails are drawn only when both groomed
								// and showGroomed, using groomedPaint for kind 1 and trailPaint
								// otherwise.
								if (status != null && !((NumberValue)status).boolValue())
								{	if (showClosed)
										canvas.drawPath(trailPath, TrailStatus.closedPaint);
								}
								else if (radarScreenTrail.getBoolean("groomed") && showGroomed)
								{	if (informalTrail.kind == 1)
									{	canvas.drawPath(trailPath, TrailStatus.groomedPaint);
									}
									else
										canvas.drawPath(trailPath, TrailStatus.trailPaint);
								}
							}
						}
					}
				}
				
				if (showLifts)
				{
					// markerWd is the half-side of each lift badge. For example, density 2 and
					// scale 1.5 give 24, so the badge is a 48-unit square around the lift's first
					// coordinate.
					float scale = mapView.getMaxZoom() / mapView.getCurrentZoom();
					float markerWd = 8 * ResortApp.density * scale;
					ConfigDictionary summerLift;
					for (Object liftOb : LiftStatus.getInstance().lifts.items)
					{
						summerLift = (ConfigDictionary)liftOb;
						// Lifts flagged hidden, or not flagged inFeed, get no badge.
						if (summerLift.getBoolean("hidden") || !summerLift.getBoolean("inFeed"))
							continue;
						NumberValue index = (NumberValue)summerLift.get("map");
						// Only lifts whose map number equals the current map index get a badge
						// here.
						if (index != null && (int)index.longValue == mapIndex)
						{	JsonArray coords = (JsonArray)summerLift.get("coordinates");
							if (coords != null)
							{	PointF point0 = ConfigUtils.toScreenPoint(coords.get(0));				
								// Only the first coordinate positions the badge; a non-positive
								// screen x or y skips the lift.
								if (point0.x > 0 && point0.y > 0)
								{
									Rect bounds = new Rect((int)(point0.x-markerWd), (int)(point0.y - markerWd), (int)(point0.x+markerWd), (int)(point0.y + markerWd));
									MarkerLabel shape = null; LiftStatus.getInstance();
									// status indexes LiftStatus.statusColors directly, so it must
									// lie within that array.
									int status = summerLift.getInt("status"),
										scheme = LiftStatus.statusColors[status];
									// Status 1 shows the wait time when present; replacing " min"
									// moves the unit onto a second line, so "12 min" becomes
									// "12\nmin". Without a wait time it shows a check mark.
									// Statuses 0, 2, 3, 4 and 5 each have a fixed glyph.
									if (status == 1)
									{
										String mins = summerLift.getString("waitTime");
										if (mins != null)
										{	shape = new MarkerLabel(mins.replace(" min", "\nmin"), 6*scale, scheme, bounds);
										}
										else
											shape = new MarkerLabel("\u2713", 8*scale, scheme, bounds);
									}
									else if (status == 0)
									{	shape = new MarkerLabel("X", 8*scale, scheme, bounds);
									}
									else if (status == 2)
									{	shape = new MarkerLabel("||", 8*scale, scheme, bounds);
									}
									else if (status == 5)
									{	shape = new MarkerLabel("\u00BB", 8*scale, scheme, bounds);
									}
									else if (status == 3)
									{	shape = new MarkerLabel("\u23fb", 8*scale, scheme, bounds);
									}
									else if (status == 4)
									{	shape = new MarkerLabel("?", 8*scale, scheme, bounds);
									}
									
									// A translucent white disc outlined in the status colour sits
									// under the glyph; LayerDrawable draws the ring first, then
									// the label.
									GradientDrawable ring = new GradientDrawable();
									ring.setBounds(bounds);
									ring.setShape(GradientDrawable.OVAL);
									ring.setColor(0xDDFFFFFF);
									ring.setStroke((int)(3*scale), scheme);
									
									Drawable symbol = new LayerDrawable(new Drawable[] { ring, shape });
									symbol.draw(canvas);
								}
							}
						}
					}
				}
			}
			
			// The marker is rescaled on every frame because the zoom may have changed since the
			// last position fix.
			if (markerRect != null)
			{
				configureMarkerRect();
				if (markerImage == headImage)
					canvas.rotate(currentHeading, markerRect.centerX(), markerRect.centerY());
				markerImage.draw(canvas);
			}
		}
		else if (displayMode == VMODE_TRAILS)
		{	
			// Single-trail mode draws this map's path, or nothing if the trail has no shape here.
			Path logPath = logPaths[mapIndex];
			if (logPath != null)
			{
				// The layer is bounded to the path's bounds plus 18 units on each side, so the
				// wide stroke pass fits inside it.
				logPath.computeBounds(outlineBounds, true); outlineBounds.inset(-18, -18);
				canvas.saveLayer(outlineBounds, outlinePaint);			
				// A dictionary with a rect gets the rectangle paints; any other trail gets the
				// path paints. The stroke is drawn before the fill so the fill sits on top.
				if (dictionary.map.containsKey("rect"))
				{
					canvas.drawPath(logPaths[mapIndex], rectPaintStroke);
					canvas.drawPath(logPaths[mapIndex], rectPaintFill);
				}
				else
				{
					canvas.drawPath(logPaths[mapIndex], pathPaintStroke);
					canvas.drawPath(logPaths[mapIndex], pathPaintFill);
				}
				// Matches the saveLayer above; the restore after this block matches canvas.save at
				// the top.
				canvas.restore();
			}
		}
		
		canvas.restore();
	}

	/**
	 * Skipped when a saved context was restored. Returns true only when the view was centred on a
	 * track or trail path, and false otherwise, including in locate mode.
	 */
	@Override public boolean configureContext()
	{
		if (!contextRestored)
		{	markerRect = null;
			if (displayMode == VMODE_LOCATE)
			{
				// Only maps with a gridXOrigin entry receive location updates; on other maps
				// LocationTracker's controller is cleared.
				if (((ConfigDictionary)maps.get(mapIndex)).get("gridXOrigin") != null)
					LocationTracker.getInstance().mapController = this;
				else
					LocationTracker.getInstance().mapController = null;
				setIndicatorVisibility();
			}
			else if (displayMode == VMODE_TRACKS || displayMode == VMODE_TRAILS)
			{	
				Path logPath = logPaths[mapIndex];
				if (logPath != null)
				{	RectF bounds = new RectF();
					logPath.computeBounds(bounds, true);
					MapView pictureView = mapView;
					// Centres the view on the midpoint of the path's bounding box.
					pictureView.centerOn((bounds.left + (bounds.right - bounds.left) / 2), (bounds.top + (bounds.bottom - bounds.top) / 2));
					return true;
				}
			}
		}
		return false;
	}
	
	@Override public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater)
	{
		menu.clear();
		if (displayMode == VMODE_LOCATE)
		{
			// The location menu appears only on maps with gridXOrigin, the same test
			// configureContext uses to attach to LocationTracker.
			if (((ConfigDictionary)maps.get(mapIndex)).get("gridXOrigin") != null)
			{
				inflater.inflate(R.menu.trailmap_main, menu);
				if (menu instanceof SupportMenu)
					((SupportMenu)menu).setGroupDividerEnabled(true);
				else
					menu.setGroupDividerEnabled(true);
				if (!ResortApp.configuration.getBoolean("canStartTrackingFromMap"))
				{
					menu.removeItem(R.id.menu_tracking);
				}

				Menu leaderMenu = menu.findItem(R.id.menu_shareGroup).getSubMenu();
				leaderMenu.findItem(R.id.item_manage).setIcon(ResortApp.getTintedDrawable(R.drawable.slider_horizontal_3, R.color.popupForegroundColor));
				if (CloudApi.getInstance().groupCache.items.size() > 0)
				{
					ConfigDictionary dic; String teamName;
					android.view.MenuItem item;
					Drawable personIcon = ResortApp.getTintedDrawable(R.drawable.person_2, R.color.popupForegroundColor);
					// Each cached group becomes a checkable item whose item id is its group_id;
					// onOptionsItemSelected reads that id back. The active sharing group starts
					// checked.
					for (int i = 0, n = CloudApi.getInstance().groupCache.items.size(); i < n; ++i)
					{
						dic = (ConfigDictionary)CloudApi.getInstance().groupCache.get(i);
						teamName = dic.getString("group_name");
						item = leaderMenu.add(R.id.leaderGroupList, dic.getInt("group_id"), Menu.NONE, teamName);
						item.setIcon(personIcon);
						if (dic.getInt("group_id") == LocationTracker.getInstance().activeShareGroup)
							item.setChecked(true);
					}
				}
				// Exclusive checking makes the group items act as radio buttons.
				leaderMenu.setGroupCheckable(R.id.leaderGroupList, true, true);
				leaderMenu.setGroupDividerEnabled(true);
			}
		}
		else if (displayMode == VMODE_TRACKS)
		{	inflater.inflate(R.menu.trailmap_track, menu);
		}
		
		// Runs for every mode, after the menu has been rebuilt.
		host.updateMenuItem(menu, R.id.menu_locateMe);
	}

	/**
	 * Tints the item's icon green when state is true and otherwise uses the resort fallback
	 * colour; a null item is ignored.
	 */
	public void setItemActive(android.view.MenuItem item, boolean state)
	{
		if (item != null)
		{	item.getIcon().setColorFilter(new BlendModeColorFilter(state ? 0xFF00FF00 : ResortApp.resortApi.fallbackColor, BlendMode.SRC_ATOP));
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup contain, Bundle save)
	{
		View mainView = super.onCreateView(inflater, contain, save);
		if (displayMode == VMODE_TRACKS)
		{
			// setDayLog returns the first map with any track point, so the map opens where the
			// day's tracks are.
			mapIndex = setDayLog(TrackLogManager.INSTANCE.getCachedLog(args.getString("logName")));
			// The preference must hold an index from 0 to 4 into replayRates.
			replayRate = replayRates[AppPreferences.getNumericStringPrefIntValue("pref_replayrate")];
			replayHandler = new Handler(Looper.getMainLooper());
		}
		else
		{
			// Trail mode also picks the first map on which the trail has a shape.
			if (displayMode == VMODE_TRAILS)
				mapIndex = setTrailPaths(dictionary); 
			filter = new IntentFilter();
			filter.addAction(TrailStatus.trailsUpdatedAction);
			filter.addAction(LiftStatus.liftsUpdatedAction);
			filter.addAction(".appToForeground");
			filter.addAction(".appToBackground");
			filter.addAction(CloudApi.ACTION_LEADER_GROUPS_UPDATED);
			filter.addAction(CloudApi.ACTION_GROUP_MEMBER_STATUS_CHANGED);
		}

		// Logged-in users get the popup in locate and track modes; logged-out users only in locate
		// mode. Summer disables it in every case.
		if (ResortApp.loggedIn)
			setPopupEnabled(!ResortApp.resortApi.summer && (displayMode == VMODE_LOCATE || displayMode == VMODE_TRACKS));
		else
			setPopupEnabled(ResortApp.resortApi.summer || displayMode != VMODE_LOCATE ? false : true);
		
		// Loads the chosen map; in track mode this also renders trackBitmap.
		loadMap(mapIndex);
		return mainView;
	}

	@Override public void onStart()
	{	super.onStart();
		// The receiver is registered in the same modes that onStop unregisters it, so the two must
		// change together.
		if (displayMode == VMODE_LOCATE || displayMode == VMODE_TRAILS)
		{	ResortApp.localBroadcaster.registerReceiver(receiver, filter);
			showGroomed = AppPreferences.getBooleanPref("showGroomed");
			showClosed = AppPreferences.getBooleanPref("showClosed");
			showLifts = AppPreferences.getBooleanPref("showClosedLifts");
			TrailStatus.getInstance().load(false);
			LiftStatus.getInstance().load(false);
			CloudApi trailManager = CloudApi.getInstance();
			// Group memberships are refetched when never fetched or when more than an hour
			// (3,600,000 ms) has passed since lastSummaryFetch.
			if (trailManager.lastSummaryFetch == null || System.currentTimeMillis() > trailManager.lastSummaryFetch.getTime() + 3600000)
				trailManager.fetchGroupMemberships(null);
			
			// Only for the controller currently shown: the options popup appears on the first
			// start of a new day; otherwise the trail-status toast may appear.
			if (displayMode == VMODE_LOCATE && !ResortApp.resortApi.summer && host.getCurrentController() == this)
			{	if (!ConfigUtils.isSameDay(null, AppPreferences.getDate("trailmapNoteDate")))
				{
					showPopup();
					// Storing a new date here keeps the popup from reappearing until isSameDay
					// next reports a different day.
					AppPreferences.putDate("trailmapNoteDate", null);
				}
				else
				{	
					TrailStatus trailStatus = TrailStatus.getInstance();
					Date updateDate = trailStatus.updatedDate;
					String message = null;
					if (updateDate != null)
					{	if (System.currentTimeMillis() > trailStatus.lastUpdate + 300000)
						{	trailStatus.lastUpdate = System.currentTimeMillis();
							message = "Trail status last updated\n" + ConfigUtils.formatDate(updateDate);
						}
					}
					if (message != null)
					{	
						Toast toast = Toast.makeText(host, message, Toast.LENGTH_LONG);
						toast.setGravity(android.view.Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}
		}
		else
		{	if (ResortApp.loggedIn && displayMode == VMODE_TRACKS && !ResortApp.resortApi.summer)
			{	if (!ConfigUtils.isSameDay(null, AppPreferences.getDate("trailmapTrackDate")))
				{	showPopup();
					AppPreferences.putDate("trailmapTrackDate", null);
				}
			}
		}

		// Subclasses skip this log. screenNameSuffixes is indexed by displayMode, so the modes must stay
		// between 0 and 3.
		if (this.getClass() == MapScrollViewController.class)
			ResortApp.logScreenView("Map", "Trail Map"  + MapScrollViewController.screenNameSuffixes[this.displayMode]);
	}
	
	/**
	 * Unregisters only in the modes that onStart registered, which avoids unregistering a receiver
	 * that was never added.
	 */
	@Override public void onStop()
	{	if (displayMode == VMODE_LOCATE || displayMode == VMODE_TRAILS)
			ResortApp.localBroadcaster.unregisterReceiver(receiver);
		super.onStop();
	}
	
	/**
	 * Stops following shared users and saves whether bit 2 of the tracking mode was set, so
	 * onResume can restore it.
	 */
	@Override public void onPause()
	{	
		if (displayMode == VMODE_LOCATE)
		{
			suspendFollowing();
			boolean following = (LocationTracker.getInstance().trackingMode & 2) != 0;
			AppPreferences.putBoolean("mapTracking", following);
			LocationTracker.getInstance().updateTracking(18);
		}
		super.onPause();
	}

	@Override public void onResume()
	{	super.onResume();
		if (displayMode == VMODE_LOCATE)
		{
			resumeFollowing();
			// Restores the saved following state and sets showMe, so the next position fix
			// recentres the map.
			if (AppPreferences.getBooleanPref("mapTracking"))
			{
				LocationTracker.getInstance().updateTracking(2);
				showMe = true;
			}
		}
	}
	
	@Override public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		boolean consumed = true;
		int itemId = item.getItemId();
		int groupId = item.getGroupId();
		
		// Group items use group_id as their item id. Picking the already active group calls
		// startSharing(0); any other group switches sharing to it.
		if (groupId == R.id.leaderGroupList)
		{	if (itemId >= 0)
			{	if (itemId == LocationTracker.getInstance().activeShareGroup)
					LocationTracker.getInstance().startSharing(0);
				else
					LocationTracker.getInstance().startSharing(itemId);
			}
		}
		else if (groupId == R.id.leaderGroupExtras)
		{
			GroupListController controller = new GroupListController();
			controller.args.putString("pageTitle", "Location Sharing");
			controller.sharingMode = true;
			host.pushController(controller, "User & Group Settings");
		}
		else if (itemId == R.id.menu_locateMe)
		{	if (LocationTracker.getInstance().mapController == null)
			{	ResortApp.showWarning("Cannot Show Your Location", "Location service is not available for this map");
			}
			else if (itemId == R.id.menu_locateMe)
			{	LocationTracker.getInstance().updateTracking(1);
				// showMe makes the next in-bounds newPoint switch maps and centre on the user.
				showMe = true;
			}
		}
		else if (itemId == R.id.menu_tracking)
		{	int tracking = (LocationTracker.getInstance().trackingMode & 4) != 0 ? 20 : 4;
			LocationTracker.getInstance().updateTracking(tracking);
			if ((LocationTracker.getInstance().trackingMode & 4) == 0)
				ResortApp.showTrackingAlert("Tracking is Suspended", null, "Resume", "Stop", LocationTracker.RESTORE_GPS_ACTION, LocationTracker.STOP_LOGGING_ACTION);
		}
		else if (itemId == R.id.map_replay)
		{	replayTrackIndex = replayTrackPoint = 0;
			replayHandler.removeCallbacks(nextPathStep);
			updatePath();
			ResortApp.logScreenView("Activity", "Tracks: Replay");
		}
		else if (itemId == R.id.menu_share)
		{
			Uri imageUri = null;
			// The day label makes the cache file name, and so the shared file name, differ per
			// day.
			String imageName = ResortApp.appName + " tracks " + TrackLogManager.dayLabel(dayLog);
			Bitmap bitmap = imageAttachment();
			// The cropped track image is written as PNG into the cache directory and exposed
			// through a FileProvider URI with the authority packageName + ".fileprovider". Any
			// exception is printed, imageUri stays null, and the share intent is still sent.
			try
			{	File cachePath = new File(ResortApp.appContext.getCacheDir(), imageName + ".png");
				FileOutputStream stream = new FileOutputStream(cachePath);
				try
				{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					stream.flush();
				}
				finally
				{
					stream.close();
				}
				imageUri = FileProvider.getUriForFile(ResortApp.appContext, ResortApp.packageName + ".fileprovider", cachePath);
			}
			catch (Exception ex)
			{	ex.printStackTrace();
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_SUBJECT, TrackLogManager.dayLabel(dayLog) + " Tracks from " + ResortApp.appName);
			intent.putExtra(Intent.EXTRA_TEXT, messageBody());
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, imageUri);
			host.startActivity(Intent.createChooser(intent, "Share Tracks from " + ResortApp.appName));
			// Sharing also stops any replay in progress.
			replayHandler.removeCallbacks(nextPathStep);
		}
		else
			consumed = super.onOptionsItemSelected(item);
		
		return consumed;
	}

	@Override public void onPrepareOptionsMenu(android.view.Menu menu)
	{
		// Lights the share icon while a group is selected, the locate icon on tracking bit 1 and
		// the tracking icon on bit 4.
		setItemActive(menu.findItem(R.id.menu_shareGroup), CloudApi.getInstance().selectedGroup != null);
		setItemActive(menu.findItem(R.id.menu_locateMe), (LocationTracker.getInstance().trackingMode & 1) > 0);
		setItemActive(menu.findItem(R.id.menu_tracking), (LocationTracker.getInstance().trackingMode & 4) > 0);
	}
	
	/**
	 * Builds the options panel: locate mode gets the groomed, closed and lifts switches bound to
	 * the current flags; every other mode gets the track-speed switch. The caption tells the user
	 * how to reopen the panel: the floating button if visible, otherwise a long press.
	 */
	private void showPopup()
	{	View boxView = null;
		LayoutInflater inflater = host.getLayoutInflater();
		if (displayMode == VMODE_LOCATE)
		{	boxView = inflater.inflate(R.layout.popup_trails, null);
			SwitchCompat groomedSwitch = ((SwitchCompat)boxView.findViewById(R.id.groomedSwitch));
			groomedSwitch.setChecked(showGroomed);
			SwitchCompat closedSwitch = ((SwitchCompat)boxView.findViewById(R.id.closedSwitch));
			closedSwitch.setChecked(showClosed);
			SwitchCompat liftSwitch = ((SwitchCompat)boxView.findViewById(R.id.liftsSwitch));
			liftSwitch.setChecked(showLifts);
			groomedSwitch.setOnClickListener(new ToggleClickListener(this, 0));
			closedSwitch.setOnClickListener(new ToggleClickListener(this, 1));
			liftSwitch.setOnClickListener(new ToggleClickListener(this, 2));
		}
		else
		{	boxView = inflater.inflate(R.layout.popup_tracks, null);			
			SwitchCompat trackSwitch = ((SwitchCompat)boxView.findViewById(R.id.trackSwitch));
			trackSwitch.setChecked(AppPreferences.getBooleanPref("showTrackSpeed"));
			trackSwitch.setOnClickListener(new ToggleClickListener(this, 3));
		}
		TextView caption = (TextView)boxView.findViewById(R.id.caption);
		caption.setText(mapButton.getVisibility() == View.VISIBLE ? "To show this panel, tap floating button" : "To show this panel, touch map and hold");
		host.showPanel(boxView, -200);
	}
	
	/**
	 * These static accessors give other classes read and write access to private state and to the
	 * follow methods.
	 */
	public static Location getCurrentLocation(MapScrollViewController controller)
	{	return controller.currentLocation;
	}
	
	public static ConfigDictionary getDayLog(MapScrollViewController controller)
	{	return controller.dayLog;
	}
	
	public static boolean getShowClosed(MapScrollViewController controller)
	{	return controller.showClosed;
	}
	
	public static boolean getShowGroomed(MapScrollViewController controller)
	{	return controller.showGroomed;
	}
	
	public static boolean getShowLifts(MapScrollViewController controller)
	{	return controller.showLifts;
	}
	
	public static void setShowClosed(MapScrollViewController controller, boolean showClosed)
	{	controller.showClosed = showClosed;
	}
	
	public static void setShowGroomed(MapScrollViewController controller, boolean showGroomed)
	{	controller.showGroomed = showGroomed;
	}
	
	public static void setShowLifts(MapScrollViewController controller, boolean showLifts)
	{	controller.showLifts = showLifts;
	}
	
	public static void resumeFollowingFor(MapScrollViewController controller)
	{	controller.resumeFollowing();
	}
	
	public static void suspendFollowingFor(MapScrollViewController controller)
	{	controller.suspendFollowing();
	}
	
	/**
	 * A long press on the map reopens the options panel and consumes the event.
	 */
	@Override public boolean onLongClick(View v) 
	{   showPopup();
		return true;
	}

	private ConfigDictionary dayLog;
	/**
	 * For each of the first six maps, walks every enabled run's inclusive range
	 * trackStartPoint..trackEndPoint in logPoints, projects each sample, and keeps only points
	 * with positive x and y. The first kept point of a run adds a 6.67-unit circle and starts a
	 * subpath; later kept points extend it with lineTo. logTracks[map] gets one list of raw
	 * samples per run for replay. Returns the first map with any point, or 0. For example, runs
	 * seen only on map 2 return 2.
	 */
	public int setDayLog(ConfigDictionary log)
	{		
		JsonArray logRuns = (JsonArray)log.get("logRuns");
		dayLog = log;
		logPaths = new Path[6];
		logTracks = new JsonArray[6];
		int logFound = -1;

		if (logRuns != null)
		{	ArrayList runs = logRuns.items;
			// logPoints is read only when logRuns exists, and each run's start and end must be
			// valid indices into it.
			ArrayList logData = ((JsonArray)log.get("logPoints")).items;
			SampleBuffer sample = new SampleBuffer();
			ConfigDictionary trackDic;
			for (int map = 0, nmaps = maps.items.size(); map < nmaps && map < 6; ++map)
			{	for (Object rawRun : runs)
				{	
					trackDic = (ConfigDictionary)rawRun;
					if (!trackDic.getBoolean("trackEnabled"))
						continue;
					int tstart = (int)((NumberValue)(trackDic.get("trackStartPoint"))).longValue,
						tend = (int)((NumberValue)(trackDic.get("trackEndPoint"))).longValue;

					// pointCount restarts for each run, so each run begins its own subpath and its
					// own sample list, even on the same map.
					for (int pointCount = 0; tstart <= tend; ++tstart)
					{	DataValue logSample = (DataValue)logData.get(tstart);
						sample.decode(logSample);
						PointF screenPoint = ResortApp.resortApi.projectPoint(sample.latLng, map);
						if (screenPoint.x > 0 && screenPoint.y > 0)
						{	if (pointCount == 0)
							{	if (logPaths[map] == null)
								{	logPaths[map] = new Path();
									logTracks[map] = new JsonArray(runs.size());
									if (logFound < 0) logFound = map;
								}
								logPaths[map].addCircle(screenPoint.x, screenPoint.y, 6.6666665F, Path.Direction.CW);
								logPaths[map].moveTo(screenPoint.x, screenPoint.y);
								logTracks[map].add(new JsonArray(trackDic.map.size()));
							}
							else
							{	logPaths[map].lineTo(screenPoint.x, screenPoint.y);
							}
							((JsonArray)logTracks[map].last()).add(logSample);
							++pointCount;
						}
					}
				}
			}
		}
		
		return logFound >= 0 ? logFound : 0;
	}
	
	/**
	 * Plays one segment per call. The bead sits at prevPoint and moves to the current sample over
	 * a time derived from the recorded gap. After the last sample of a run, the cursor moves to
	 * the next run and nextPathStep is posted after 500 ms. When no runs remain on this map,
	 * trackAnimation is cleared and drawing stops.
	 */
	public void updatePath()
	{	JsonArray trackedRun = logTracks[mapIndex];
		if (trackedRun == null || replayTrackIndex >= trackedRun.items.size())
		{	trackAnimation = null;
			return;
		}
		trackedRun = (JsonArray)logTracks[mapIndex].get(replayTrackIndex);
		SampleBuffer trackSample = new SampleBuffer();

		if (replayTrackPoint < trackedRun.items.size())
		{	
			Object trackedPoint = trackedRun.get(replayTrackPoint);
			trackSample.decode((DataValue)trackedPoint);
			PointF point = ResortApp.resortApi.projectPoint(trackSample.latLng, mapIndex);
			// The very first sample centres the view and becomes prevPoint, so the first segment
			// starts and ends at the same place.
			if (replayTrackIndex == 0 && replayTrackPoint == 0)
			{	MapView internalView = mapView;
				internalView.centerOn(point.x, point.y);
				prevPoint = point;
			}
			// The first step of each run lasts 2 seconds. Later steps use the sample gap capped at
			// 20 seconds, with negative gaps also set to 20, divided by replayRate. For example,
			// an 8-second gap at rate 10 lasts 0.8 s, and a 90-second gap at rate 10 lasts 2 s.
			double end = 2;
			if (replayTrackPoint++ > 0)
			{	end = trackSample.time - replayTrackTime;
				if (end > 20 || end < 0)
					end = 20;
				end /= replayRate;
			}
			float halfWidth = beadImage.getIntrinsicWidth() / 2.0F, halfHeight =  beadImage.getIntrinsicHeight() / 2.0F;
			beadImage.setBounds(new Rect((int)(prevPoint.x - halfWidth), (int)(prevPoint.y - halfHeight), (int)(prevPoint.x + halfWidth), (int)(prevPoint.y + halfHeight)));
			markerRect = new RectF(prevPoint.x - halfWidth, prevPoint.y - halfHeight, prevPoint.x + halfWidth, prevPoint.y + halfHeight);
			mapView.invalidateImageRect(markerRect);
			
			// The translation is absolute in image units, from the bead's current bounds to the
			// new point; onDelegateDraw applies it on top of the image matrix.
			trackAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, (point.x - prevPoint.x), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, (point.y - prevPoint.y));
			trackAnimation.setDuration((long)(end * 1000));
			trackAnimation.initialize(20, 20, mapView.getWidth(), mapView.getWidth());
			// Registering as the listener makes onAnimationEnd post the next step once this
			// segment finishes.
			trackAnimation.setAnimationListener(this);
			trackAnimation.startNow();
			
			prevPoint = point;
			replayTrackTime = trackSample.time;
			return;
		}
		
		++replayTrackIndex; replayTrackPoint = 0;
		replayHandler.removeCallbacks(nextPathStep);
		replayHandler.postDelayed(nextPathStep, 500);
	}
	
	/**
	 * Builds one path per map from the dictionary. A trail-point string uses the cached shape if
	 * present. Otherwise a string with colons becomes a multi-point segment, and a single point
	 * other than "{0,0}" with non-zero x becomes a point segment. Without that string, a
	 * dictionary whose map equals the index gets a rectangle from its rect. Returns the first map
	 * index with a path, or 0.
	 */
	public int setTrailPaths(ConfigDictionary dictionary)
	{
		String txt;
		PathSegment trailPath;
		logPaths = new Path[6];

		int logFound = -1;
		if (dictionary != null)
		{	
			for (int mapIndex = 0, npoints = maps.items.size(); mapIndex < npoints && mapIndex < 6; ++mapIndex)
			{
				if ((txt = dictionary.getString(TrailStatus.trailPointKeys[mapIndex])) != null)
				{
					trailPath = (PathSegment)dictionary.get(TrailStatus.shapeKeys[mapIndex]);
					if (trailPath == null)
					{	String[] parts = txt.split(":");
						if (parts.length > 1)
						{	trailPath = new PathSegment(parts);
						}
						else if (!"{0,0}".equals(txt))
						{	PointF point = ConfigUtils.parsePoint(parts[0]);
							if (point.x != 0)
								trailPath = new PathSegment(point);
						}
					}
				}
				else if (dictionary.map.containsKey("map") && dictionary.getInt("map") == mapIndex)
				{
					String outline = dictionary.getString("rect");
					RectF frame = ConfigUtils.parseRect(outline);
					if (frame != null)
						trailPath = new PathSegment(frame);
					else
						trailPath = null;
				}
				else
					trailPath = null;

				if (trailPath != null)
				{
					logPaths[mapIndex] = trailPath.path;
					if (logFound < 0)
					{	logFound = mapIndex;
					}
				}
			}
		}

		return logFound > 0 ? logFound : 0;
	}
	
	/**
	 * In locate mode, while the bar is showing and the bottom bar is visible or there is only one
	 * map, a touch opens the details of the nearest lift line within 25 pixels. The touch is
	 * always passed on to super.touched.
	 */
	@Override public void touched(MotionEvent event, PointF location)
	{	if (displayMode == VMODE_LOCATE && host.getBarController().isShowing())
		{	if (maps.items.size() == 1 || bottomBar.getVisibility() == View.VISIBLE)
			{	if (ResortApp.resortApi.touchEnabled)
				{	ArrayList lifts  =  LiftStatus.getInstance().lifts.items;
					ConfigDictionary bestLift = null;
					// the nearest line over all lifts wins, so the distance to beat is kept across lifts
					double minDist = Double.MAX_VALUE;
					for (Object liftOb : lifts)
					{	ConfigDictionary summerLift = (ConfigDictionary)liftOb; 
						NumberValue index = (NumberValue)summerLift.get("map");
						if (index == null || (int)index.longValue != mapIndex)
							continue;
						JsonArray coords = (JsonArray)summerLift.get("coordinates");
						if (coords != null)
						{	PointF point0 = null, point1 = null;
							RectF bounds;
							double dist;
							// each pair of consecutive coordinates is one segment of the lift line
							for (int j = 0; ; ++j)
							{	point0 = ConfigUtils.toScreenPoint(coords.get(j));				
								point1 = ConfigUtils.toScreenPoint(coords.get(j+1));				
								if (point0.x < point1.x)
									bounds = new RectF(point0.x, point1.y, point1.x, point0.y);
								else
									bounds = new RectF(point1.x, point1.y, point0.x, point0.y);
								// The segment's box is widened by 25 on every side before the
								// exact distance test, so most far-away segments skip
								// distanceToSegment.
								bounds.inset(-25, -25);
								if (bounds.contains(location.x, location.y))
								{	dist = ConfigUtils.distanceToSegment(point0, point1, location);
									if (dist < 25 && dist < minDist)
									{	minDist = dist;
										bestLift = summerLift;
									}
								}
								if (j + 2 >= coords.items.size())
									break;
							}
						}
					}
					
					if (bestLift != null)
					{	new LiftDetailDialog(host, bestLift);
					}
				}
			}
		}
		super.touched(event, location);
	}
	
	/**
	 * Refreshes the menu tints. When neither mode bit 1 nor bit 2 is set, the position marker is
	 * erased and removed.
	 */
	@Override public void runModeChanged(int newMode, int flags)
	{
		host.invalidateOptionsMenu();
		if ((newMode & 3) == 0)
		{	invalidateMarkerRect(markerRect);
			markerRect = null;
		}
	}
	
	@Override public void newHeading(float heading)
	{
		// Adds the map's north rotation so the heading arrow is drawn relative to the map image
		// rather than to true north.
		currentHeading = northRotation() + heading;
		invalidateMarkerRect(markerRect);
	}
	
	/**
	 * Shows the last known latitude and longitude to five decimals. Clearing showMe keeps later
	 * fixes from raising the alert again until locate is requested.
	 */
	public AlertDialog outOfBoundsAlert()
	{	AlertBuilder alert = new AlertBuilder(host, R.style.DialogTheme);
		AlertBuilder titled = alert.setTitle(host.getString(ResortApp.resortApi.summer ? R.string.summerOutsideMapArea : R.string.outsideMapArea));
		titled.params.iconId = R.drawable.ic_dialog_alert;
		String message = String.format("Latitude: %.5f\nLongitude: %.5f",
			currentLocation.getLatitude(), currentLocation.getLongitude());
		titled.params.message = message;
		titled.setPositiveButton("OK", new PromptDialogListener(24));
		titled.setNeutralButton("Map", new AlertClickListener(this, 0));
		showMe = false;
		return alert.create();
	}
	
	/**
	 * In locate mode, a point outside the map, or on another map while a map is locked, raises the
	 * bounds alert once, tracked by its fragment tag. An in-bounds point updates the marker and
	 * dismisses that alert. currentLocation is replaced last, so the accuracy test compares
	 * against the previous fix.
	 */
	@Override public void newPoint(PointF point, int mapIndex, Location location) 
	{
		if (logPaths == null) //only in locate mode
		{
			if (!(point.x > 0 && point.y > 0 && (lockedMap < 0 || mapIndex == this.mapIndex)))
			{
				if (host.getSupportFragmentManager().findFragmentByTag("BoundsAlert") == null)
				{	currentLocation = location;
					if (showMe)
						host.showDialog(outOfBoundsAlert(), "BoundsAlert", true, true);
				}
			}
			else
			{
				// With showMe set, the view first switches to the map that holds the point.
				if (showMe)
					setMap(mapIndex);
				
				if (mapIndex == this.mapIndex)
				{	
					if (Float.isNaN(currentHeading))
						markerImage = beadImage;
					else
						markerImage = headImage;
					markerPoint = point;
					if (location.getAccuracy() != currentLocation.getAccuracy() || showMe)
					{	float range = location.getAccuracy() * 2;
						// Doubled accuracy is clamped to 75..400. For example, 30 m accuracy gives
						// 60, raised to 75; 250 m gives 500, cut to 400.
						if (range > 400)
							range = 400;
						if (range < 75)
							range = 75;
						new RectF(0, 0, horizontalPixelsPerMeter() * range, verticalPixelsPerMeter() * range);
					}
					
					// Centring redraws the whole view, so only the non-centring branch needs the
					// targeted invalidateImageRect.
					if (showMe)
					{	mapView.centerOn(point.x, point.y);
						configureMarkerRect();
						showMe = false;
					}
					else
					{	configureMarkerRect();
						mapView.invalidateImageRect(markerRect);
					}
				}
				else
				{	markerRect = null;
				}
				
				host.dismissDialog("BoundsAlert");
			}
		}
		currentLocation = location;
	}

	/**
	 * Syncs the map's user callouts with the latest group positions. On-map users are moved or
	 * added. Users whose rect mapIndex is negative are removed and listed as off the map. Any
	 * existing callout whose name is not in results is dropped. Every other call, while this
	 * controller is shown, a toast lists the missing users.
	 */
	@Override public void updateFollowedUsers(JsonArray results)
	{	
		UserCallout.updateGeneration = 1;
		JsonArray missingFriends = new JsonArray(results.items.size());
		HashMap objectHash, calloutHash;
		String name, eventDate;
		for (Object item: results.items)
		{	int markerColor = 0xFF000000;
			ConfigDictionary uDic = (ConfigDictionary)item;
			objectHash = locatableObjectForUser(uDic);
			LocatableRect rect = (LocatableRect)uDic.get("rect");
			if (rect.mapIndex >= 0)
			{
				eventDate = uDic.getString("updated_at");
				Date updatedAt = DateParser.parse(eventDate);
				// Age is counted in whole five-minute units. A position 31 minutes old gives 6 and
				// turns red; 29 minutes gives 5 and stays black.
				long age = System.currentTimeMillis() - updatedAt.getTime();
				age /= 300000;
				if (age > 5)
					markerColor = 0xFFE54027;
				//if exists, then update
				if (objectHash != null)
				{	
					// updated_at strings are compared as text, and an entry older than the one
					// already shown is skipped.
					if (((ConfigDictionary)objectHash.get("uDic")).getString("updated_at").compareTo(uDic.getString("updated_at")) > 0)
					{	
						Log.e("Tag", "Bad Update: " + uDic.getString("updated_at") + " before " + ((ConfigDictionary)objectHash.get("uDic")).getString("updated_at"));
						continue;
					}
					UserCallout user = (UserCallout)objectHash.get("cview");
					PointF callPoint = user.projector.project(rect.center.x, rect.center.y);
					// The callout's anchor offset is subtracted and the view's padding added, so
					// the marker tip lands on the projected point.
					float x = callPoint.x - user.offsetX + user.view.getPaddingLeft();
					float y = callPoint.y - user.offsetY + user.view.getPaddingTop();
					user.animate().x(x).y(y);
					user.setTextColor(markerColor);
					objectHash.put("uDic", uDic);
				}
				//else add it
				else
				{	addLocatableObjectForUser(uDic);
					// Only the first newly added friend after updateFollowingState switches maps
					// and centres on them.
					if (needScrollToFriend)
					{	setMap(rect.mapIndex);
						mapView.centerOn(rect.center.x, rect.center.y);
						needScrollToFriend = false;
					}
				}
			}
			else
			{
				if (objectHash != null)
				{	removeLocatableObject(objectHash);
				}
				missingFriends.add(uDic);
			}
		}
		
		// The loop runs backwards because removeLocatableObject may shrink calloutList.
		for (int i = calloutList.size() - 1; i >= 0; --i)
		{	calloutHash = calloutList.get(i);
			name = ((ConfigDictionary)calloutHash.get("uDic")).getString("name");
			boolean found = false;
			for (Object item : results.items)
			{	if (((ConfigDictionary)item).getString("name").equals(name))
				{	found = true;
					break;
				}
			}
			if (!found)
			{	removeLocatableObject(calloutHash);
			}
		}
		
		if (this == host.getCurrentController())
		{	int count = missingFriends.items.size();
			if (count > 0)
			{	if (toastCounter++ % 2 == 0)
				{	StringBuilder names = new StringBuilder();
					if (count > 1)
					{	int i;
						// At most six names are listed; an ellipsis marks any that were left out.
						for (i = 0; i < 6 && i < count; ++i)
						{	if (i > 0)
								names.append(", ");
							names.append(missingFriends.getDictionary(i).getString("name"));
						}
						if (i < count)
							names.append("\u2026");
						names.append(" are off the map.");
					}
					else
						names.append(missingFriends.getDictionary(0).getString("name") + " is off the map");
					ResortApp.showToast(Toast.LENGTH_SHORT, names.toString());
				}
			}
		}
		
		mapView.invalidate();
	}
	
	/**
	 * Clears the previous map's callouts, then attaches this controller to CloudApi while a share
	 * group is active, or detaches and drops pending results when none is active.
	 */
	public void updateFollowingState()
	{	clearLocatableObjects(); //clear prev map
		if (LocationTracker.getInstance().activeShareGroup != 0)
		{
			CloudApi.getInstance().attachMapView(this);
			needScrollToFriend = true;
		}
		else
		{	
			CloudApi.getInstance().pendingList = null;
			CloudApi.getInstance().attachMapView(null);
		}
		
		host.invalidateOptionsMenu();
	}
	
	/**
	 * Pending results are applied before attaching, so users received while paused appear at once.
	 */
	private void resumeFollowing()
	{
		if (CloudApi.getInstance().pendingList != null)
			updateFollowedUsers(CloudApi.getInstance().pendingList);
		CloudApi.getInstance().attachMapView(this);
	}
	
	private void suspendFollowing()
	{
		CloudApi.getInstance().attachMapView(null);
	}

	public void dataUpdated()
	{	mapView.invalidate();  
	}
	
	private int toastCounter;

	@Override public int mapIndex()
	{	return mapIndex;
	}
	
	@Override public void loadMap(int index)
	{
		// In track mode the day's log for this map is pre-rendered into trackBitmap, which
		// onDelegateDraw draws beneath the replay bead.
		super.loadMap(index);
		if (displayMode == VMODE_TRACKS)
			trackBitmap = TrackLogManager.INSTANCE.renderLogImage(dayLog, index, logPaths[index]);
	}
	
	/**
	 * Crops the map around this map's track path and returns it as an RGB_565 bitmap, or null when
	 * the map has no path. The crop is at least sideDim on each axis when the image allows. For
	 * example, a 1080x1920 view at density 3 gives sideDim 360, so a path 100 units wide, padded
	 * to 120, becomes a 360-unit-wide crop centred on it, clamped at 0.
	 */
	public Bitmap imageAttachment()
	{	
		Bitmap screenshot = null;
		if (logPaths[mapIndex] != null)
		{
			Drawable drawable = mapView.getDrawable();
			RectF pathBounds = new RectF();
			logPaths[mapIndex].computeBounds(pathBounds, false);
			pathBounds.inset(-10, -10);
			int sideDim = (int)((mapView.getWidth() < mapView.getHeight() ? mapView.getWidth() : mapView.getHeight()) / ResortApp.density);
			if (pathBounds.width() < sideDim)
			{	float getrim = (sideDim - pathBounds.width()) / 2;
				pathBounds.left -= getrim;
				if (pathBounds.left < 0)
					pathBounds.left = 0;
				pathBounds.right = pathBounds.left + sideDim;
			}
			if (pathBounds.height() < sideDim)
			{	float getrim = (sideDim - pathBounds.height()) / 2;
				pathBounds.top -= getrim;
				if (pathBounds.top < 0)
					pathBounds.top = 0;
				pathBounds.bottom = pathBounds.top + sideDim;
			}
			
			//constrain the crop to the image size
			pathBounds.intersect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			
			//this is the matrix to crop image
			Matrix cropper = mapView.getImageMatrix();
			// the view's own matrix, set back after the capture so the map on screen keeps its pan and zoom
			Matrix shown = new Matrix(cropper);
			// The matrix is translated so that the crop's top-left corner lands at the bitmap
			// origin.
			cropper.setTranslate(-pathBounds.left, -pathBounds.top); //absolute
			
			//draw the image to the constrained rect
			screenshot = Bitmap.createBitmap((int)(pathBounds.right - pathBounds.left), (int)(pathBounds.bottom - pathBounds.top), Bitmap.Config.RGB_565);
			Canvas capture = new Canvas(screenshot);
			// mapView.draw renders the image with that translation into the bitmap.
			mapView.draw(capture);
			mapView.setImageMatrix(shown);
		}
		return screenshot;
	}
	
	/**
	 * Counts enabled runs and sums trackDistance in summer or trackDrop in winter. For example,
	 * three enabled runs of 300, 250 and 450 give "3 Runs (...)" with 1000 passed to
	 * formatVertical. The summer total is divided by 1000 before formatDistance.
	 */
	public String messageBody()
	{	
		int runCount = 0;
		float distance = 0;
		
		JsonArray logRuns = (JsonArray)dayLog.get("logRuns");
		String propKey;
		String format;
		if (ResortApp.resortApi.summer)
		{	format = "%d Tracks (%s).\n";
			propKey = "trackDistance";
		}
		else
		{	format = "%d Runs (%s).\n";
			propKey = "trackDrop";
		}

		for (Object obj : logRuns.items)
		{	ConfigDictionary trackDic = (ConfigDictionary)obj;
			if (trackDic.getBoolean("trackEnabled"))
			{	runCount += 1;
				distance += (float)((NumberValue)trackDic.get(propKey)).value;
			}
		}
		
		return String.format(format, new Object[] { runCount, ResortApp.resortApi.summer ? ConfigUtils.formatDistance(distance / 1000f, true) : ConfigUtils.formatVertical(distance, true) });
	}
	
	/**
	 * Clears the marker when tracking bits 1 or 2 are set but the current location projects to
	 * exactly (0,0) on this map.
	 */
	public void setIndicatorVisibility()
	{
		if (LocationTracker.getInstance().mapController != null && (LocationTracker.getInstance().trackingMode & 3) > 0)
		{
			PointF position = ResortApp.resortApi.projectPoint(new LatLng(currentLocation), mapIndex);
			if (position.x == 0 && position.y == 0)
			{	markerRect = null;
			}
		}
	}
}
