package app.core;

import android.graphics.PointF;
import android.graphics.RectF;

import model.ImageData;

public final class BoundsShape extends ImageData {
    /**
     * Image data carrying a bounding rectangle and its two corner points.
     */
    public RectF bounds;
    public PointF topLeft;
    public PointF bottomRight;
}
