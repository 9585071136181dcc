package app.core;

/** One point of a map's grid file: its position (lat, lon) and its pixel on the map (placeId, x). */
public final class GeoBounds {

	public double lat, lon, placeId, x;
}
