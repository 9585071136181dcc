package location;

import android.location.LocationListener;

/** A receiver of location fixes: Android's LocationListener under the name the app gives it. */
public interface LocationUpdateListener extends LocationListener {
}
