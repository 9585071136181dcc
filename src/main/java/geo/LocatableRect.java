package geo;

import android.graphics.PointF;

import model.JsonValue;

/**
 * A shared user's place on the resort's maps, kept in the user's dictionary under "rect"
 * (ResortConfig.boundsFor): the map's index, -1 when on no map, and the pixel at its centre.
 */
public final class LocatableRect extends JsonValue {
    public int mapIndex = -1;
    public PointF center = new PointF();
}
