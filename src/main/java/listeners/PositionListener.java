package listeners;

import android.graphics.PointF;
import android.location.Location;

/** The map page that LocationTracker moves: the user's place, heading and tracking modes. */
public interface PositionListener {
	/** point is the place on map mapIndex, (0, 0) when it is on no map. */
	void newPoint(PointF point, int mapIndex, Location location);

	void newHeading(float degrees);

	void runModeChanged(int newMode, int prevMode);

	/** The map shown. */
	int mapIndex();
}
