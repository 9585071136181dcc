/*
 * Robolectric tests of the Events page. Each test publishes an events feed through PageHost,
 * relaunches the activity with a fresh EventsManager, opens Events and waits until the manager
 * stops loading. It then checks the page's sections and rows, the InfoCell count text or the
 * detail page. at() and event() build times relative to the present and feed entries from them,
 * and StubServer is stopped after every test.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.welriria.activity.TabViewController;
import com.welriria.cells.InfoCell;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.EventsManager;
import model.ConfigDictionary;
import server.StubServer;

/** Events (issue 11): the list under "Today" then by month, today's count, one event's detail. */
@RunWith(RobolectricTestRunner.class)
public class EventsPageTest {
    /**
     * Kept from open() so InfoCell tiles are built against the same activity the page was opened
     * in.
     */
    private TabViewController activity;

    @After
    public void tearDown() {
        // Runs after every test, so each test starts from open() publishing its own feed.
        StubServer.stop();
    }

    /** The time hour o'clock, days days from today. */
    private static long at(int days, int hour) {
        // Uses the default time zone and the current instant. The hour is set before the days are
        // added, so at(2, 17) is 17:00:00 two days from today and at(-5, 10) is 10:00:00 five days
        // ago. Milliseconds are left at the current value.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    /** One event of the feed layout that the resort's site type (1) reads. */
    private static String event(String title, long start, long end, String description) {
        // The pattern has no zone, so times are written in the default zone, the same one at()
        // uses. Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Title and description are inserted without escaping, so they must not hold quotes or
        // backslashes.
        return String.format("{\"Title\":\"%s\",\"Link\":\"\",\"Description\":\"%s\",\"ImageLink\":\"/events/event.png\","
                + "\"StartDate\":\"%s\",\"EndDate\":\"%s\"}", title, description, format.format(new Date(start)), format.format(new Date(end)));
    }

    /** Publishes the feed (the resort's site among others), starts the app and opens Events from the More list once the feed is read. */
    private EventViewController open(String... events) throws Exception {
        // The other site's "Elsewhere" event lasts all of today. Every assertion below expects
        // only this test's own titles and counts, so it must never show on this page.
        PageHost.publish("/events/events.json", "{\"events\":[{\"Site\":\"otherresort\",\"Events\":[" + event("Elsewhere", at(0, 0), at(0, 23), "x")
                + "]},{\"Site\":\"snowking\",\"Events\":[" + String.join(",", events) + "]}]}");
        // Clearing the singleton makes getInstance() build a manager that reads the newly
        // published feed, not one an earlier test in the same process left loaded.
        EventsManager.instance = null;
        activity = PageHost.launch();
        EventViewController page = PageHost.open(activity, "Events");
        // Without this wait, sections could be read before the feed is parsed.
        PageHost.waitUntil(() -> !EventsManager.getInstance().loading);
        return page;
    }

    /**
     * Reads each row's "eventTitle" in row order for one section.
     */
    private static List<String> titles(EventViewController page, int section) {
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < page.numberOfRowsInSection(section); row++) {
            titles.add(page.dictionaryForSectionRow(new IndexPath(section, row)).getString("eventTitle"));
        }
        return titles;
    }

    @Test
    public void eventsAreListedUnderTodayThenByMonthInDateOrder() throws Exception {
        // The events are passed out of date order and include one that ended five days ago, so
        // both sorting and dropping are checked.
        EventViewController page = open(event("Far", at(70, 10), at(70, 11), "d"), event("Later", at(3, 10), at(3, 11), "b"),
                event("Now", at(0, 0), at(0, 23), "a"), event("Soon", at(1, 10), at(1, 11), "c"),
                event("Over", at(-5, 10), at(-5, 11), "gone"));

        assertEquals("Today", page.titleForHeaderInSection(0));
        assertEquals(List.of("Now"), titles(page, 0));
        List<String> upcoming = new ArrayList<>();
        // Every section after "Today" is a month. The titles are joined across them so the test
        // holds however many months the 1- to 70-day span crosses, e.g. when today is near a
        // month's end.
        for (int section = 1; section < page.numberOfSections(); section++) {
            upcoming.addAll(titles(page, section));
        }
        assertEquals(List.of("Soon", "Later", "Far"), upcoming);
        // The last header is the standalone month name ("LLLL") of the furthest event.
        assertEquals(new SimpleDateFormat("LLLL").format(new Date(at(70, 10))),
                page.titleForHeaderInSection(page.numberOfSections() - 1));
        // Checks the drawn row view as well as the row data.
        assertTrue(PageHost.texts(PageHost.row(page, 0, 0)).contains("Now"));
    }

    @Test
    public void todaysCountMatchesTheFeed() throws Exception {
        // Breakfast and Race fall today and Concert in two days, so the tile must say 2. The other
        // site's event today is not counted, or it would be 3.
        open(event("Breakfast", at(0, 0), at(0, 23), "a"), event("Race", at(0, 1), at(0, 2), "b"),
                event("Concert", at(2, 10), at(2, 11), "c"));
        ConfigDictionary tile = new ConfigDictionary();
        // putInt takes the value first, then the key: the tile's "textID" is TEXTID_EVENTS.
        tile.putInt(InfoCell.TEXTID_EVENTS, "textID");

        assertTrue(PageHost.texts(new InfoCell(activity, tile)).contains("2 Events Today"));
    }

    @Test
    public void tappingAnEventShowsItsTitleTimeAndDescription() throws Exception {
        EventViewController page = open(event("Torchlight Parade", at(2, 17), at(2, 19), "Instructors ski down with torches."));
        PageHost.row(page, 0, 0).performClick();
        PageHost.settle();

        EventAdapter detail = (EventAdapter) PageHost.top(activity);
        // The detail title is the event's start date as "EEE, MMM d".
        assertEquals(new SimpleDateFormat("EEE, MMM d").format(new Date(at(2, 17))), detail.getArguments().getString("pageTitle"));
        assertTrue(PageHost.texts(detail.getView()).contains("Torchlight Parade"));
        // The description is drawn in a WebView in the row at detailRowIndex. Its shadow exposes
        // the last loadDataWithBaseURL data.
        WebView description = (WebView) PageHost.row(detail, 0, detail.detailRowIndex).findViewById(com.welriria.SNOWKING.R.id.webText);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Instructors ski down with torches."));
    }

    @Test
    public void anEventWithNoEndIsListed() throws Exception {
        // The regex strips the whole EndDate field, leaving the event with a start only.
        String noEnd = event("Demo Days", at(2, 9), at(2, 9), "Try the new skis.").replaceAll(",\"EndDate\":\"[^\"]*\"", "");
        EventViewController page = open(noEnd);
        // Nothing of this site falls today, so section 0 is the event's month.
        assertEquals(List.of("Demo Days"), titles(page, 0));
    }

    @Test
    public void aPastOnlyFeedLeavesTheListEmptyAndTheCountOnUpcoming() throws Exception {
        EventViewController page = open(event("Last Week", at(-8, 10), at(-7, 10), "a"), event("Earlier", at(-3, 10), at(-2, 10), "b"));
        ConfigDictionary tile = new ConfigDictionary();
        tile.putInt(InfoCell.TEXTID_EVENTS, "textID");

        // No rows and no headers: the item count is zero.
        assertEquals(0, page.recyclerView.getAdapter().getItemCount());
        // With no upcoming events, the tile shows "Upcoming Events…" instead of a count.
        assertTrue(PageHost.texts(new InfoCell(activity, tile)).contains("Upcoming Events\u2026"));
    }
}
