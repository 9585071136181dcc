package app.core;

import model.ConfigDictionary;

/** A top or bottom of a track log's smoothed altitude: its sample, direction, altitude, lift and run point. */
public final class TurnPoint {

	public ConfigDictionary lift;
	public int runPoint, sampleIndex, direction;
	public double altitude;
}
