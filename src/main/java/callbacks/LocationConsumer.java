package callbacks;

import android.location.Location;
import android.location.LocationListener;

import app.core.ResortApp;

import java.util.function.Consumer;

/**
 * Receives the one-shot fix of LocationTracker.requestCurrentLocation: hides the "Finding
 * Location…" spinner and hands the fix to the listener, or tells the user when there is none.
 */
public final class LocationConsumer implements Consumer<Location> {

    public final LocationListener listener;
    public final int kind;

    public LocationConsumer(LocationListener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void accept(Location location) {
        ResortApp.showSpinner(null);
        if (location != null) {
            listener.onLocationChanged(location);
        } else {
            ResortApp.showToast(0, "Unable to find your location");
        }
    }
}
