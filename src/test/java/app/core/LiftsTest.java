/*
 * Robolectric tests of LiftStatus and the Lifts & Trails page. One test drives the page through a
 * TabViewController against StubServer; the others call LiftStatus.onResponse directly with feed
 * text in the layout of one site type and compare a compact state string, or look up single lifts.
 * The statics ResortApp.arAvailability and LiftStatus.hoursElement are set back in finally blocks.
 * The static helpers here (publish, settle, texts, find, tap, openPage) are shared with
 * ConditionsTest.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import model.ConfigDictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** Lift status: the Lifts & Trails page, the lift detail, and the feed layouts the site type picks. */
@RunWith(RobolectricTestRunner.class)
public class LiftsTest {
    /**
     * Four lifts: 1 and 3 open, 2 on hold and 4 closed, which gives the 2 of 4 open lifts asserted
     * below.
     */
    static final String LIFTS_1 = "<lifts><timestamp>2026-12-18T08:00:00Z</timestamp>"
            + "<lift heading=\"1\" status=\"open\"/><lift heading=\"2\" status=\"hold\"/>"
            + "<lift heading=\"3\" status=\"open\"/><lift heading=\"4\" status=\"closed\"/></lifts>";

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void liftsPageShowsEachLiftWithItsStatusAndTheOpenCount() throws Exception {
        // Published before the activity is built, so its first load already reads this feed.
        publish("feeds/lifts.xml", LIFTS_1);
        TabViewController activity = Robolectric.buildActivity(TabViewController.class).setup().get();
        settle();
        Fragment page = openPage(activity, "Lifts & Trails");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_generalrefresh));
        settle();
        String texts = texts(page.getView());
        // LIFTS_1 gives only heading and status, so the names, hours and details checked here come
        // from data other than this feed.
        assertTrue(texts, texts.contains("Summit Express|Open 8:30am - 4:00pm|"));
        assertTrue(texts, texts.contains("Glacier Gondola|On Hold|"));
        assertTrue(texts, texts.contains("Beginner Carpet|Closed (Hours Weekends 9:00am - 3:00pm)|"));
        // Only open lifts are counted: the lift on hold is not.
        assertEquals(2, LiftStatus.openCount.longValue);
        assertEquals(4, LiftStatus.getInstance().totalLifts);
        assertEquals("2/4", ConditionsManager.getInstance().liftsOpenText(""));

        tap(find(page.getView(), "Glacier Gondola"));
        settle();
        // A tap on the lift's row opens an AlertDialog list; each row is built through the adapter
        // and flattened in order.
        ListView detail = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < detail.getAdapter().getCount(); i++) {
            rows.append(texts(detail.getAdapter().getView(i, null, detail)));
        }
        assertEquals("Status|On Hold|Hours|9:00am - 3:30pm|Type|Gondola|Vertical Rise|0.4 mi|Length|1.5 mi|"
                + "Travel Time|9.0 Minutes|Capacity|8 Passengers|Food|Top|Ski Patrol|Yes|Restrooms|Bottom|", rows.toString());
    }

    @Test
    public void anotherSiteTypesLayoutGivesTheSameState() {
        LiftStatus status = LiftStatus.getInstance();
        status.onResponse(LIFTS_1, "lifts.xml");
        // The state read from the baseline layout, which every other layout below must reproduce
        // exactly, its update time included.
        String expected = state(status);
        int siteType = ResortApp.arAvailability;
        ResortApp.arAvailability = 20;
        try {
            // Site type 20 groups lifts under named areas and spells statuses in mixed case
            // ("Open", "OPEN", "Wind Hold"); the equal state shows these map to the same status
            // numbers as open and hold.
            status.onResponse("<report><updated>2026-12-18T08:00:00Z</updated><area name=\"Main Mountain\">"
                    + "<lift id=\"1\" status=\"Open\" hours=\"8:30am - 4:00pm\"/><lift id=\"3\" status=\"OPEN\" hours=\"9:00am - 4:00pm\"/>"
                    + "<lift id=\"4\" status=\"closed\" hours=\"9:00am - 3:00pm\"/></area><area name=\"Summit\">"
                    + "<lift id=\"2\" status=\"Wind Hold\" hours=\"9:00am - 3:30pm\"/></area></report>", "lifts.xml");
            assertEquals(expected, state(status));
            // site type 10 reads site type 1's feed, its timestamp too
            ResortApp.arAvailability = 10;
            status.onResponse(LIFTS_1, "lifts.xml");
            assertEquals(expected, state(status));
            // site type 18 reads the lifts of its own area only, not those of an area after it
            ResortApp.arAvailability = 18;
            // Here the update time sits inside the area; lift 4 open in the following area must
            // not replace the closed lift 4. "Standby" and "normal" have to give the statuses of
            // hold and open.
            status.onResponse("<report><area name=\"Thredbo\"><updated>2026-12-18T08:00:00Z</updated><lift id=\"1\" status=\"Open\"/>"
                    + "<lift id=\"2\" status=\"Standby\"/><lift id=\"3\" status=\"normal\"/><lift id=\"4\" status=\"closed\"/></area>"
                    + "<area name=\"Friday Flat\"><lift id=\"4\" status=\"open\"/></area></report>", "lifts.xml");
            assertEquals(expected, state(status));
        } finally {
            ResortApp.arAvailability = siteType;
        }
        // Proves the baseline really has lift 2 on hold (status 2) in the Summit group, so the
        // equal states above are not both empty.
        assertTrue(expected, expected.contains(" 2:2:Summit"));
    }

    @Test
    public void siteType13ReadsScheduledAndTheHoursOfItsHoursElement() {
        LiftStatus status = LiftStatus.getInstance();
        int siteType = ResortApp.arAvailability;
        String hoursElement = status.hoursElement;
        ResortApp.arAvailability = 13;
        // With hoursElement set to Hours, the times come from the Open and Close inside Hours; the
        // lift's own Close outside it ("Apr 12") is not used.
        status.hoursElement = "Hours";
        try {
            status.onResponse("<Lifts><Lift><Name>1</Name><Status>Scheduled</Status><Hours><Open>9:00am</Open><Close>4:00pm</Close>"
                    + "</Hours><Close>Apr 12</Close></Lift></Lifts>", "lifts.xml");
        } finally {
            // Restored before the asserts; findLift reads the lifts already parsed.
            ResortApp.arAvailability = siteType;
            status.hoursElement = hoursElement;
        }
        ConfigDictionary lift = status.findLift("1");
        assertEquals("Scheduled", LiftStatus.statusNames[lift.getInt("status")]);
        assertEquals("9:00am - 4:00pm", lift.getString("times"));
    }

    @Test
    public void anUnknownStatusIsShownAsUnknown() {
        LiftStatus status = LiftStatus.getInstance();
        // Replacing "hold" turns lift 2's status into text no rule knows.
        status.onResponse(LIFTS_1.replace("hold", "rope repair"), "lifts.xml");
        ConfigDictionary lift = status.findLift("2");
        assertEquals(4, lift.getInt("status"));
        assertEquals("Unknown", LiftStatus.statusNames[lift.getInt("status")]);
        // An unknown status (4) is not counted as open, so the count stays 2.
        assertEquals(2, LiftStatus.openCount.longValue);
    }

    /** Each lift's id, status and group, and the update time (site type 1's feed gives no hours). */
    static String state(LiftStatus status) {
        // String.valueOf prints "null" when no update time was read; each lift then adds "
        // id:status:group", such as " 2:2:Summit".
        StringBuilder text = new StringBuilder(String.valueOf(status.statusDate));
        for (Object o : status.lifts.items) {
            ConfigDictionary lift = (ConfigDictionary) o;
            text.append(' ').append(lift.getString("liftID")).append(':').append(lift.getInt("status")).append(':')
                    .append(lift.getString("groupKey"));
        }
        return text.toString();
    }

    /** Opens a page of the More list by its title, as a tap on its row does. */
    static Fragment openPage(TabViewController activity, String title) throws Exception {
        ListView list = activity.tabList;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows of the More list line up with configStore's entries, so a row's title is read
            // at the same index. The click passes the position as the id, and an AssertionError is
            // thrown when no title matches.
            if (title.equals(((ConfigDictionary) activity.configStore.get(i)).getString("fragmentTitle"))) {
                list.performItemClick(null, i, i);
                settle();
                return activity.fragmentManager.findFragmentById(R.id.fragmentContainer);
            }
        }
        throw new AssertionError("No page " + title);
    }

    /** POSTs a feed to the stand-in server, which serves it from then on. */
    static void publish(String path, String body) throws Exception {
        // The server's base URL comes from the stubs.server system property.
        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("stubs.server") + "/" + path).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // A rejected post stops the test here instead of letting it run against the old feed.
        assertEquals(200, post.getResponseCode());
    }

    /** Runs the main looper until it and the stand-in server are quiet. */
    static void settle() throws InterruptedException {
        // A round is quiet only if the looper had nothing due and the server was idle before this
        // round's 250 ms of looper time. Three quiet rounds in a row end the wait, and any busy
        // round starts the count again. At most 60 rounds run, which is about 3 s of real sleep,
        // during which server threads can answer.
        for (int quiet = 0, round = 0; quiet < 3 && round < 60; round++) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && !StubServer.busy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
            quiet = idle ? quiet + 1 : 0;
        }
    }

    /** The shown texts under a view, each followed by "|". */
    static String texts(View view) {
        // Hidden views add nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Empty TextViews are skipped, so no bare "|" appears; views that extend TextView,
            // such as buttons, count as text too.
            return ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "|" : "";
        }
        StringBuilder text = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup gives an empty string, because the
        // loop never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * Searches depth first for the first TextView whose text equals the given text, visible or
     * not, and gives null when none matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the nearest clickable view at or above this one. */
    static void tap(View view) {
        // Climbs from the found text to the row or button that handles the click.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
