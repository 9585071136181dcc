package geo;

import java.io.Serializable;
import java.nio.ByteBuffer;

import model.DataValue;

/**
 * One track sample: 48 bytes holding six big-endian doubles (seconds since 2001-01-01,
 * latitude, longitude, altitude, horizontal and vertical accuracy in metres). decode reads them
 * into the fields; the fields of one meaning share a value (position = location = latLng =
 * current, time = timestamp, altitude = elevation, horizontalError = accuracy = scaledValue).
 */
public class SampleBuffer extends DataValue implements Serializable {
    /** Samples with an altitude outside these bounds (metres) are dropped from a log. */
    public static double lowerBound = -500;
    public static double upperBound = 9000;

    public LatLng position;
    public LatLng location;
    public LatLng latLng;
    public LatLng current;
    public double time;
    public double timestamp;
    public double altitude;
    public double elevation;
    public double horizontalError;
    public double accuracy;
    public double scaledValue;
    public double verticalError;

    public SampleBuffer() {}

    public SampleBuffer(int capacity) {}

    public SampleBuffer(DataValue data) {
        decode(data);
    }

    public void decode(DataValue data) {
        ByteBuffer buffer = ByteBuffer.wrap(data.bytes);
        LatLng point = new LatLng();
        point.latitude = buffer.getDouble(8);
        point.longitude = buffer.getDouble(16);
        point.x = point.longitude;
        point.y = point.latitude;
        position = location = latLng = current = point;
        time = timestamp = buffer.getDouble(0);
        altitude = elevation = buffer.getDouble(24);
        horizontalError = accuracy = scaledValue = buffer.getDouble(32);
        verticalError = buffer.getDouble(40);
    }
}
