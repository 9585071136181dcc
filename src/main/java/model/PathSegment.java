package model;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A trail's shape on a map in screen points, cached in the trail's dictionary; kind 1 marks a
 * groomed trail's shape. Never written out.
 */
public class PathSegment extends JsonValue {
    public final Path path = new Path();
    public int kind;

    /** A line through "{x,y}" points. */
    public PathSegment(String[] parts) {
        for (int i = 0; i < parts.length; i++) {
            String[] xy = parts[i].replaceAll("[{}\\s]", "").split(",");
            float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
    }

    /** A single point, drawn as a small dot. */
    public PathSegment(PointF point) {
        path.addCircle(point.x, point.y, 3, Path.Direction.CW);
    }

    public PathSegment(RectF frame) {
        path.addRect(frame, Path.Direction.CW);
    }
}
