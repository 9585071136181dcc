/*
 * Data value holding a pair of double coordinates, originX and originY.
 */
package app.core;

import model.DataValue;

public final class LiftPoint extends DataValue {
    public double originX;
    public double originY;
}
