package app.core;

import app.geo.LatLng;

/** A location point with a distance value. */
public final class Waypoint {
	public LatLng place;
	public double distance;
}
