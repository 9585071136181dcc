package geo;

import android.location.Location;

import java.io.Serializable;

/** A latitude and longitude in degrees. */
public class LatLng implements Serializable {
    public double latitude;
    public double longitude;

    public LatLng() {}

    public LatLng(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }
}
