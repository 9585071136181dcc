package app.core;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Stands in for the geofences while they are not registered (no background location): each fix
 * is compared with the resort's two regions, as RegionManager.RegionReceiver does with their
 * transitions (1 inside, 2 outside). A change of the local region updates the push distance tag;
 * a change at the base area runs the tracking prompt check.
 */
public final class RegionLocationCallback extends LocationCallback {

	public final GeofenceManager manager;

	public RegionLocationCallback(GeofenceManager manager) {
		this.manager = manager;
	}

	@Override
	public void onLocationResult(LocationResult result) {
		Location location = result.getLastLocation();
		if (location != null) {
			update(location);
		}
	}

	/** Applies one location to the region states (on the main thread). */
	public void update(Location location) {
		float[] distance = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(),
				Double.parseDouble(ResortApp.resortApi.resort.getString("latitude")),
				Double.parseDouble(ResortApp.resortApi.resort.getString("longitude")), distance);

		int nearby = distance[0] <= manager.localRadius ? 1 : 2;
		if (GeofenceManager.nearbyState != nearby) {
			GeofenceManager.nearbyState = nearby;
			if (!ResortApp.useCloud) {
				PushManager.getInstance().updateDistanceTag();
			}
		}

		int track = distance[0] <= 200.0F ? 1 : 2;
		if (GeofenceManager.trackState != track) {
			GeofenceManager.trackState = track;
			GeofenceManager.checkTrackPrompt(manager);
		}
	}
}
