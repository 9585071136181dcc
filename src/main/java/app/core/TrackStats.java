package app.core;

import java.util.Date;

/** Cached snow depth data, lift and trail counts, and the last update timestamp. */
public final class SnowConditions {

	public float baseDepth;
	public float newSnow;
	public int openLifts, liftCount, trailCount;
	public Date lastSnowfall, updated, forecastDate;
	public float minTemp, maxTemp;
}
