/*
 * Builds one shared instance through getInstance, which holds a geofencing request around the
 * resort's coordinates and a fused location client, and schedules hourly network-bound background
 * location work unless cloud mode is on. addGeofences registers the geofences when background
 * location permission is granted and otherwise falls back to startLocationUpdates.
 * startLocationUpdates requests one-minute updates only while geofences are unregistered, fine
 * location is granted and no request exists yet. checkTrackPrompt reads the static trackState to
 * show the base-area tracking prompt, either in the activity or as a notification.
 */
package app.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.WorkSource;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.notify.NotificationHelper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.welriria.app.RegionManager;
import com.welriria.core.RTLocationWorker;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

/**
 * Manages geofencing and location tracking for the resort region.
 * Prompts the user to track runs when at the base area, schedules periodic
 * background location work, and registers geofences.
 */
public final class GeofenceManager {

	/**
	 * Set on the first getInstance call and returned by every later call.
	 */
	public static GeofenceManager instance = null;

	/** Resort area radius in meters from API configuration. */
	public final float localRadius = ResortApp.resortApi.resort.getFloat("localPushRadius");
	/** Callback invoked when a location update is received. */
	public final RegionLocationCallback locationCallback = new RegionLocationCallback(this);
	/** Whether geofences have been registered with the system. */
	public static boolean geofencesAdded = false;

	/** Cached tracking state, -1 until set. */
	public static int trackState = -1;
	/** Cached nearby state, -1 until set. */
	public static int nearbyState = -1;

	/**
	 * Holds localRegion and, only when hasAppUpdate is set, baseRegion; both are centered on the
	 * resort's coordinates.
	 */
	public final GeofencingRequest geofenceRequest;
	public final GeofencingClient geofencingClient;
	public final PendingIntent geofencePendingIntent;
	public final FusedLocationProviderClient fusedLocationClient;
	public LocationRequest locationRequest;

	/** Prompts the user to start tracking runs when at the base area, at most once a day. */
	public static void checkTrackPrompt(GeofenceManager manager) {
		// Prompts apply only when the app-update flag is set and the resort is not in summer mode,
		// the same flag that decides whether the constructor adds the base geofence.
		if (!ResortApp.hasAppUpdate || ResortApp.resortApi.summer) return;
		// Only trackState 1 prompts, and the runTrackCheck preference holds the date of the last
		// check.
		if (trackState == 1 && !ConfigUtils.isSameDay(null, AppPreferences.getDate("runTrackCheck"))) {
			if (ResortApp.inForeground) {
				ResortApp.hostActivity.showTrackingPrompt();
			} else if (LocationTracker.getInstance().checkLocationAvailable(0, false)) {
				NotificationHelper.getInstance();
				Notification notification = NotificationHelper.buildTrackingNotification("At Base Area", "At Base Area", 4,
						"Time to start tracking your runs!");
				// The notification is posted under the same id 4 it was built with, so a later
				// prompt replaces one still showing.
				NotificationHelper.getChannelManager().notify(4, notification);
			}
			// Recorded even when neither prompt was shown (background with no location available),
			// so the check does not repeat until another day.
			AppPreferences.putDate("runTrackCheck", new Date());
		}
	}

	public static GeofenceManager getInstance() {
		if (instance == null) instance = new GeofenceManager();
		return instance;
	}

	public GeofenceManager() {
		// Coordinates are stored as strings in the resort configuration, so a missing or malformed
		// value makes parseDouble throw and construction fail.
		double longitude = Double.parseDouble(ResortApp.resortApi.resort.getString("longitude"));
		double latitude = Double.parseDouble(ResortApp.resortApi.resort.getString("latitude"));
		geofencingClient = LocationServices.getGeofencingClient(ResortApp.appContext);
		Geofence.Builder builder = new Geofence.Builder();
		builder.setRequestId("localRegion");
		builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
		builder.setCircularRegion(latitude, longitude, localRadius);
		// -1 is Geofence.NEVER_EXPIRE, so the region stays until removed.
		builder.setExpirationDuration(-1L);
		// Responsiveness of 3600000 ms lets the system report local-region transitions up to an
		// hour late to save power.
		builder.setNotificationResponsiveness(3600000);
		Geofence localRegion = builder.build();
		builder = new Geofence.Builder();
		builder.setRequestId("baseRegion");
		builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
		// The base area is a fixed 200 m circle around the same center, with one-minute
		// responsiveness (60000 ms) so the tracking prompt comes promptly.
		builder.setCircularRegion(latitude, longitude, 200.0F);
		builder.setExpirationDuration(-1L);
		builder.setNotificationResponsiveness(60000);
		Geofence baseRegion = builder.build();
		ArrayList<Geofence> geofenceList = new ArrayList<>();
		geofenceList.add(localRegion);
		if (ResortApp.hasAppUpdate) geofenceList.add(baseRegion);
		// The enter and exit initial triggers make registration report at once whether the device
		// is already inside or outside each region.
		geofenceRequest = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT).addGeofences(new ArrayList<>(geofenceList)).build();
		Intent intent = new Intent(ResortApp.appContext, RegionManager.RegionReceiver.class);
		// Mutable so location services can add the geofencing event to the intent delivered to
		// RegionReceiver.
		geofencePendingIntent = PendingIntent.getBroadcast(ResortApp.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(ResortApp.appContext);
		// Hourly background location work that needs a network connection
		if (!ResortApp.useCloud) {
			// The only requirement is a connected network; -1 leaves the content-trigger delays
			// unset, and the trigger set is empty.
			Constraints cons = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L, CollectionsKt.toSet(new LinkedHashSet<>()));
			PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(RTLocationWorker.class, 1L, TimeUnit.HOURS).setConstraints(cons).addTag("requestTag").build();
			// KEEP leaves an already enqueued "foregroundLocation" job in place, so creating the
			// manager again does not restart the hourly schedule.
			WorkManager.getInstance(ResortApp.appContext).enqueueUniquePeriodicWork("foregroundLocation", ExistingPeriodicWorkPolicy.KEEP, work);
		}
	}

	/** Starts periodic location updates when geofences are not registered. */
	public final void startLocationUpdates() {
		// The locationRequest null check stops a second call from registering the callback twice.
		if (
			!geofencesAdded && 
			androidx.core.content.ContextCompat.checkSelfPermission(ResortApp.appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && 
			locationRequest == null
		) {
			// Updates come every 60000 ms, are never batched longer than one interval, are skipped
			// under 100 m of movement and are not older than a minute.
			locationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 60000L).setMinUpdateIntervalMillis(60000L).setMaxUpdateDelayMillis(Math.max(0L, 60000L))
					.setMinUpdateDistanceMeters(100.0F).setWaitForAccurateLocation(true).setMaxUpdateAgeMillis(60000L).build();
			RegionLocationCallback callback = locationCallback;
			// Results are delivered on the main looper, so locationCallback runs on the UI thread.
			fusedLocationClient.requestLocationUpdates(
				locationRequest, 
				callback, 
				Looper.getMainLooper()
			);
		}
	}

	/** Registers geofences if background location permission is granted,
	 * otherwise starts periodic location updates. */
	public final void addGeofences() {
		if (
			androidx.core.content.ContextCompat.checkSelfPermission(ResortApp.appContext, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED && 
			!geofencesAdded
		) {
			geofencingClient.addGeofences(geofenceRequest, geofencePendingIntent).addOnSuccessListener(new GeofenceResultListener(this)).addOnFailureListener(new GeofenceResultListener(this));
			// The flag is set as soon as the request is sent, before the success or failure
			// listener runs, so a second call won't register again.
			geofencesAdded = true;
		} else {
			// Without background permission, this branch polls location while the app runs.
			startLocationUpdates();
		}
	}
}
