/*
 * Data value that groups a RectF with two PointF fields, topLeft and bottomRight.
 */
package app.core;

import android.graphics.PointF;
import android.graphics.RectF;

import model.DataValue;

public final class BoundsShape extends DataValue {
    public RectF bounds;
    public PointF topLeft;
    public PointF bottomRight;
}
