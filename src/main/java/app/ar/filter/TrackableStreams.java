package app.ar.filter;

import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;

import java.util.stream.Stream;

public abstract class TrackableStreams {

    /*filters and casts stream to a Stream of the input class type*/
    public static <T extends Trackable> Stream<T> filterTrackables(Stream<?> stream, Class<T> clazz, TrackingState... trackingStates) {
        // Calling this with no states gives an empty array, which drops every element. A null
        // array skips the state check.
        return stream
        .filter(new TrackableFilter(1, trackingStates))
        .filter(new TrackableFilter(0, clazz))
        .map(t -> clazz.cast(t));
    }
}
