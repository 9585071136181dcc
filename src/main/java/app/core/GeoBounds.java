package app.core;

/** Geographic bounding rectangle in latitude and longitude. */
public final class GeoBounds {

	public double minLatitude, minLongitude, maxLatitude, maxLongitude;
}
