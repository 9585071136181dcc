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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.EventsManager;
import parcel.ConfigDictionary;
import server.StubServer;

/** Events: the list by month under "Today", today's count on Home, and one event's detail. */
@RunWith(RobolectricTestRunner.class)
public class EventsPageTest {

    private TabViewController activity;

    @Before
    public void setUp() throws Exception {
        EventsManager.instance = null;
        activity = PageHost.launch();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** The time hour o'clock, days days from today. */
    private static long at(int days, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    /** One event of the resort's events feed (the flat layout), starting and ending at the given times. */
    private static String event(String title, long start, long end, String description) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        return String.format("{\"title\":\"%s\",\"url\":\"\",\"short_description\":\"%s\",\"long_description\":\"\","
                + "\"featured_image\":\"https://www.resort.example/events/event.png\",\"start_date\":\"%s\",\"end_date\":\"%s\"}",
                title, description, format.format(new Date(start)), format.format(new Date(end)));
    }

    /** Publishes the feed and has the events refetched, as a pull to refresh does. */
    private EventsManager load(String... events) throws Exception {
        PageHost.publish("/events/events.json", "[" + String.join(",", events) + "]");
        EventsManager manager = EventsManager.getInstance();
        PageHost.waitUntil(() -> !manager.loading);
        manager.refreshIfStale(true);
        PageHost.waitUntil(() -> !manager.loading);
        return manager;
    }

    private static List<String> titles(EventViewController page, int section) {
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < page.numberOfRowsInSection(section); row++) {
            titles.add(page.dictionaryForSectionRow(new IndexPath(section, row)).getString("eventTitle"));
        }
        return titles;
    }

    @Test
    public void eventsAreListedUnderTodayThenByMonthInDateOrder() throws Exception {
        load(event("Far", at(70, 10), at(70, 11), "d"), event("Later", at(3, 10), at(3, 11), "b"),
                event("Now", at(0, 0), at(0, 23), "a"), event("Soon", at(1, 10), at(1, 11), "c"),
                event("Over", at(-5, 10), at(-5, 11), "gone"));
        EventViewController page = PageHost.show(activity, EventViewController.newInstance(new ConfigDictionary()));

        assertEquals("Today", page.titleForHeaderInSection(0));
        assertEquals(List.of("Now"), titles(page, 0));
        List<String> upcoming = new ArrayList<>();
        List<String> months = new ArrayList<>();
        for (int section = 1; section < page.numberOfSections(); section++) {
            upcoming.addAll(titles(page, section));
            months.add(page.titleForHeaderInSection(section));
        }
        assertEquals(List.of("Soon", "Later", "Far"), upcoming);
        SimpleDateFormat month = new SimpleDateFormat("LLLL");
        assertEquals(month.format(new Date(at(70, 10))), months.get(months.size() - 1));
        assertTrue(PageHost.texts(PageHost.list(page)).contains("Today"));
        assertTrue(PageHost.texts(PageHost.row(page, PageHost.position(page, 0, 0))).contains("Now"));
    }

    @Test
    public void todaysCountOnHomeMatchesTheFeed() throws Exception {
        load(event("Breakfast", at(0, 0), at(0, 23), "a"), event("Race", at(0, 1), at(0, 2), "b"),
                event("Concert", at(2, 10), at(2, 11), "c"));
        ConfigDictionary tile = new ConfigDictionary();
        tile.putInt(InfoCell.TEXTID_EVENTS, "textID");
        InfoCell cell = new InfoCell(activity, tile);

        assertEquals(2, EventsManager.getInstance().todayEvents.items.size());
        assertTrue(PageHost.texts(cell).toString(), PageHost.texts(cell).contains("2 Events Today"));
    }

    @Test
    public void tappingAnEventShowsItsTitleTimeAndDescription() throws Exception {
        load(event("Torchlight Parade", at(2, 17), at(2, 19), "Instructors ski down with torches."));
        EventViewController page = PageHost.show(activity, EventViewController.newInstance(new ConfigDictionary()));
        PageHost.row(page, PageHost.position(page, 0, 0)).performClick();
        PageHost.settle();

        EventAdapter detail = (EventAdapter) PageHost.top(activity);
        String date = new SimpleDateFormat("EEE, MMM d").format(new Date(at(2, 17)));
        assertEquals(date, detail.getArguments().getString("pageTitle"));
        assertTrue(PageHost.texts(PageHost.list(detail)).contains("Torchlight Parade"));
        WebView description = (WebView) PageHost.row(detail, PageHost.position(detail, 0, detail.detailRowIndex))
                .findViewById(com.welriria.SNOWKING.R.id.webText);
        assertTrue(shadowOf(description).getLastLoadedData().data.contains("Instructors ski down with torches."));
    }

    @Test
    public void aPastOnlyFeedLeavesTheListEmptyAndHomeOnUpcoming() throws Exception {
        load(event("Last Week", at(-8, 10), at(-7, 10), "a"), event("Earlier", at(-3, 10), at(-2, 10), "b"));
        EventViewController page = PageHost.show(activity, EventViewController.newInstance(new ConfigDictionary()));
        ConfigDictionary tile = new ConfigDictionary();
        tile.putInt(InfoCell.TEXTID_EVENTS, "textID");

        assertEquals(0, page.numberOfSections());
        assertEquals(0, PageHost.list(page).getAdapter().getItemCount());
        assertTrue(PageHost.texts(new InfoCell(activity, tile)).contains("Upcoming Events\u2026"));
    }
}
