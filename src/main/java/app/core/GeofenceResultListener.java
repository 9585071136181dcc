package app.core;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * The outcome of registering the resort's geofences. When the system refuses them they count as
 * not added, and location updates take their place.
 */
public final class GeofenceResultListener implements OnSuccessListener<Void>, OnFailureListener {

	public final GeofenceManager manager;

	public GeofenceResultListener(GeofenceManager manager) {
		this.manager = manager;
	}

	@Override
	public void onSuccess(Void result) {
	}

	@Override
	public void onFailure(Exception e) {
		GeofenceManager.geofencesAdded = false;
		manager.startLocationUpdates();
	}
}
