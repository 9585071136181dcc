package app.core;

import java.util.Date;

/** Totals and bests of a set of track logs (TrackLogManager.computeDayStats). */
public final class TrackStats {

	public float totalDrop;
	public float bestDrop;
	public int dayCount, totalRuns, mostRuns;
	public Date mostRunsDate, bestDropDate, bestDistanceDate;
	public float bestDistance, totalDistance;
}
