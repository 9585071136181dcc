package app.core;

import geo.LatLng;

/**
 * A position mapped from one corner of a grid cell (ResortConfig.triangulatePoint): the pixel,
 * held in a LatLng (latitude = x, longitude = y), and the weight of that corner.
 */
public final class TriangulationResult {
    public LatLng point;
    public double scale;
}
