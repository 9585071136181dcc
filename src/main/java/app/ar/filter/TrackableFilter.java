/*
 * Gives stream pipelines one Predicate class whose branch is picked by the type field. The value
 * is cast anew on each test to what that branch expects: a Class, a TrackingState array, or a
 * String passed along with a StatusBarNotification to NotificationBuilderManager.a. A value or
 * tested object of the wrong kind fails with ClassCastException at test time, not at construction.
 */
package app.ar.filter;

import android.service.notification.StatusBarNotification;

import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.pushwoosh.notification.builder.NotificationBuilderManager;

import java.io.Serializable;
import java.util.function.Predicate;

/*type 0 matches a trackable class, type 1 matches tracking states, any other type checks a notification*/
public final class TrackableFilter implements Predicate<Object> {

    /**
     * Chosen once at construction. The same instance always runs the same branch.
     */
    public final int type;
    public final Serializable value;

    public TrackableFilter(int type, Serializable value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public boolean test(Object o) {
        switch (type) {
            case 0 -> {
                Class<? extends Trackable> clazz = (Class<? extends Trackable>) value;
                Trackable trackable = (Trackable) o;
                // Compares exact classes, so a subclass of clazz is rejected, unlike
                // clazz.isInstance.
                return (trackable.getClass() == clazz);
            }
            case 1 -> {
                TrackingState[] trackingStates = (TrackingState[]) value;
                Trackable trackable = (Trackable) o;
                // An empty array, which is what varargs give when no state is passed, skips the
                // loop and rejects everything. For example, {TRACKING} against a PAUSED trackable
                // returns false.
                if (trackingStates != null) {
                    for (TrackingState tState : trackingStates) {
                        /*passes filter if trackingState is null*/
                        if (tState == null) return true;
                        if (trackable.getTrackingState() == tState) return true;
                    }
                    return false;
                } else return true;
            }
            default -> {
                return NotificationBuilderManager.a((String) value, (StatusBarNotification) o);
            }
        }
    }



}
