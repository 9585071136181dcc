package app.core;

import android.graphics.RectF;

/**
 * The affine projection of a map without a grid file (ResortConfig.createGridTransform): the
 * origin in grid metres, pixels per metre on each axis, the map's rotation in radians, the pixel of
 * the origin and the map's bounds.
 */
public final class GridTransform {
    public RectF bounds;
    public double rotation;
    public double originX;
    public double originY;
    public double pixelsPerMeterX;
    public double pixelsPerMeterY;
    public double baseX;
    public double baseY;
}
