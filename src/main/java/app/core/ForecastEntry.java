package app.core;

import model.ConfigDictionary;

/** Forecast entry with its counters and a value. */
public final class ForecastEntry {

	public ConfigDictionary entry;
	public int count, dayIndex, hour;
	public double value;
}
