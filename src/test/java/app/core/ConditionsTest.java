/*
 * Robolectric tests of the Conditions tab against the feeds StubServer serves. Each test builds a
 * TabViewController, waits for its first loads, selects the Conditions item on the bottom bar,
 * triggers the refresh menu item and compares the page's flattened texts, using the publish,
 * settle and texts helpers of LiftsTest. ConfigUtils.metricUnits and ResortApp.arAvailability are
 * static and outlive a test, so the tests that change them set them back in finally blocks or in
 * @After.
 */
package app.core;

import static app.core.LiftsTest.publish;
import static app.core.LiftsTest.settle;
import static app.core.LiftsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import androidx.fragment.app.Fragment;

import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The Conditions tab: the resort's conditions feed and the weather forecast, in the units the settings choose. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class ConditionsTest {
    @Before
    public void startServer() throws Exception {
        // Started before each test because every page load fetches its feeds from this server.
        StubServer.start();
    }

    @After
    public void resetUnits() {
        // Resetting to imperial keeps a metric test from changing what later tests expect.
        ConfigUtils.metricUnits = false;
    }

    @Test
    public void conditionsTabShowsTheFeedsInEitherUnits() throws Exception {
        ConfigUtils.metricUnits = true;
        String metric = conditionsPage();
        assertTrue(metric, metric.contains("Snow Depth|Base|85 cm|Summit|140 cm|"));
        assertTrue(metric, metric.contains("Base|Temperature|-4.0 °C|Wind|10 km/h|Summit|Temperature|-11.0 °C|"));
        assertTrue(metric, metric.contains("2/4 open|4/6 open, 3/6 groomed|"));
        assertTrue(metric, metric.contains("Thursday|Snow, 8 cm.|Min:|-9.0 °C|Max:|-2.0 °C|"));
        assertTrue(metric, metric.contains("Monday|Light snow.|Min:|-8.0 °C|Max:|-1.0 °C|"));
        // The same feeds in imperial are the metric figures converted and rounded: 85 cm / 2.54 =
        // 33.5 gives 33 in, -4 °C gives 24.8 and so 25 °F, 10 km/h gives 6.2 and so 6 mph. The
        // forecast's "Snow, 8 cm." stays the same, so its text is not converted.
        ConfigUtils.metricUnits = false;
        String imperial = conditionsPage();
        assertTrue(imperial, imperial.contains("Snow Depth|Base|33 in|Summit|55 in|"));
        assertTrue(imperial, imperial.contains("Base|Temperature|25 °F|Wind|6 mph|Summit|Temperature|12 °F|"));
        assertTrue(imperial, imperial.contains("Thursday|Snow, 8 cm.|Min:|16 °F|Max:|28 °F|"));
    }

    @Test
    public void aMalformedFeedTakesTheErrorPath() throws Exception {
        // The server keeps what is posted, so the conditions feed stays broken until the finally
        // block below posts the file's content back for later tests.
        publish("feeds/conditions.html", "<html><body>Service Unavailable");
        try {
            String texts = conditionsPage();
            assertEquals("Conditions information may be incomplete", ShadowToast.getTextOfLatestToast());
            // Even with the feed unreadable the page keeps its labels and the forecast, and the
            // toast tells the user the data may be incomplete.
            assertTrue(texts, texts.contains("Snow Depth|Season Total|Current Conditions (7:30 AM)|Base|Temperature|Wind|"));
            assertTrue(texts, texts.contains("Thursday|Snow, 8 cm.|"));
        } finally {
            publish("feeds/conditions.html", new String(Files.readAllBytes(Paths.get("stubs/server/data/feeds/conditions.html")), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void anAreaWithoutATemperatureLeavesItsRowToTheNextArea() throws Exception {
        TabViewController activity = Robolectric.buildActivity(TabViewController.class).setup().get();
        settle();
        model.ConfigDictionary base = ConditionsManager.getInstance().data.getArray("areas").getDictionary(0);
        // The first area's temperature is removed straight from the singleton's data and put back
        // in finally, because later tests read the same object.
        Object temperature = base.map.remove("temperature");
        try {
            String texts = conditionsPage(activity);
            // With no base temperature, the row under Current Conditions shows the next area's
            // values, 12 °F with its 22 mph wind.
            assertTrue(texts, texts.contains("Current Conditions (7:30 AM)|Temperature|12 °F|Wind|22 mph|"));
        } finally {
            base.map.put("temperature", temperature);
        }
    }

    @Test
    public void aSiteType7ForecastGivesEachDayItsOwnSnow() throws Exception {
        ConfigUtils.metricUnits = true;
        conditionsPage();
        ConditionsManager conditions = ConditionsManager.getInstance();
        int siteType = ResortApp.arAvailability;
        ResortApp.arAvailability = 7;
        try {
            // The list is cleared so that only the two days posted below are in it when the
            // summaries are read.
            conditions.forecastList.clear();
            conditions.onResponse("{\"updatedAt\":\"2026-12-18T06:00:00Z\",\"summary\":["
                    + "{\"valid\":\"2026-12-18\",\"dailyHighTemp\":\"-2\",\"overnightLowTemp\":\"-9\",\"dailySnowTotal\":8,\"dailyIcon\":\"Snow\"},"
                    + "{\"valid\":\"2026-12-19\",\"dailyHighTemp\":\"-4\",\"overnightLowTemp\":\"-12\",\"dailySnowTotal\":3,\"dailyIcon\":\"Cloudy\"}]}",
                    conditions.forecastUrl);
        } finally {
            // Restored before the asserts, since onResponse has already built the summaries under
            // site type 7.
            ResortApp.arAvailability = siteType;
        }
        assertEquals("Snow: 8 cm", conditions.forecastList.getDictionary(0).getString("summary"));
        // Each day's summary takes that day's own dailySnowTotal: 8 for the first day and 3 for
        // the second.
        assertEquals("Snow: 3 cm", conditions.forecastList.getDictionary(1).getString("summary"));
    }

    /** The texts of the Conditions tab after a refresh. */
    static String conditionsPage() throws Exception {
        TabViewController activity = Robolectric.buildActivity(TabViewController.class).setup().get();
        // The first settle lets the activity's start-up fetches finish before the tab is switched.
        settle();
        return conditionsPage(activity);
    }

    /** The texts of the activity's Conditions tab, chosen from the bottom bar, after a refresh. */
    static String conditionsPage(TabViewController activity) throws Exception {
        // Titles are CharSequences, hence contentEquals. The loop does not stop at a match, and if
        // no item is titled Conditions the current page stays selected.
        for (int i = 0; i < activity.bottomNav.getMenu().size(); i++) {
            MenuItem item = activity.bottomNav.getMenu().getItem(i);
            if ("Conditions".contentEquals(item.getTitle())) {
                activity.bottomNav.setSelectedItemId(item.getItemId());
            }
        }
        settle();
        Fragment page = activity.fragmentManager.findFragmentById(R.id.fragmentContainer);
        // The refresh menu item starts new fetches; the settle after it waits for their answers
        // before the texts are read.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_generalrefresh));
        settle();
        return texts(page.getView());
    }
}
