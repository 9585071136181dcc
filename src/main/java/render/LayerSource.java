package render;

import android.util.DisplayMetrics;

/** What the 3D map's gesture layers share: the screen's size and the distance a touch must move to count as a gesture. */
public class LayerSource {
	public final DisplayMetrics metrics;
	public final float slop;

	public LayerSource(DisplayMetrics metrics) {
		this.metrics = metrics;
		this.slop = 8 * metrics.density;
	}
}
