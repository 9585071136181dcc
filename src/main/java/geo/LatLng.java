package geo;

import android.location.Location;

import java.io.Serializable;

/** A latitude and longitude in degrees. */
public class LatLng implements Serializable {
    public double latitude;
    public double longitude;
    /**
     * longitude (x) and latitude (y) under the names the track export reads; the constructors and
     * SampleBuffer.decode set them with latitude and longitude.
     */
    public double x;
    public double y;

    public LatLng() {}

    public LatLng(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.x = this.longitude;
        this.y = this.latitude;
    }
}
