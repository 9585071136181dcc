/*
 * Checks ConfigUtils.formatVertical and formatDistance under both settings of the static
 * metricUnits flag, which is set back to imperial after the test. The boolean argument tells the
 * stored unit: true means metres or kilometres, false means feet or miles.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Track totals are shown in the units the settings choose, whatever units they are stored in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUtilsTest {
    @After
    public void resetUnits() {
        ConfigUtils.metricUnits = false;
    }

    @Test
    public void unitsFollowTheSetting() {
        ConfigUtils.metricUnits = false;
        // 1000 stored metres × 3.2808 gives 3,281 ft, and 12.5 km / 1.609 gives 7.8 mi.
        assertEquals("3,281 ft", ConfigUtils.formatVertical(1000f, true));
        assertEquals("7.8 mi", ConfigUtils.formatDistance(12.5f, true));
        assertEquals("2.5 mi", ConfigUtils.formatDistance("2.5", false));
        ConfigUtils.metricUnits = true;
        assertEquals("1,000 m", ConfigUtils.formatVertical(1000f, true));
        // 1000 stored feet × 0.3048 gives 304.8, which rounds to 305 m.
        assertEquals("305 m", ConfigUtils.formatVertical(1000f, false));
        assertEquals("12.5 km", ConfigUtils.formatDistance(12.5f, true));
    }
}
