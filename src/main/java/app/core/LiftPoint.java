package app.core;

import model.ImageData;

public final class LiftPoint extends ImageData {
    /**
     * Image data carrying an x and y origin as doubles.
     */
    public double originX;
    public double originY;
}
