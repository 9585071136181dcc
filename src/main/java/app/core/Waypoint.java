package app.core;

import geo.LatLng;

/** A location point with a distance value. */
public final class Waypoint {
	public LatLng place;
	public double distance;
}
