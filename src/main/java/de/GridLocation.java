package de;

import android.graphics.PointF;

/**
 * Where a position falls on the resort's maps (ResortConfig.locateGrid): the map's index and the
 * pixel on it. A position on no map keeps gridRef -1 and the pixel (0, 0).
 */
public final class GridLocation {
    public int gridRef = -1;
    public PointF point = new PointF();

    /** point, read as mapPoint. */
    public PointF getMapPoint() {
        return point;
    }
}
