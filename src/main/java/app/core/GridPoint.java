package app.core;

/** One point of a map's grid file: its position (lat, lon) and its pixel on the map (pixelX, pixelY). */
public final class GridPoint {

	public double lat, lon, pixelX, pixelY;
}
