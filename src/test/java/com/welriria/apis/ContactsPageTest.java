/*
 * Robolectric tests of the Contacts page, built from a published contacts JSON. setUp publishes
 * three groups and clears the ContactHelper and LocationTracker singletons and the last-check
 * preference, so the launch fetches the feed again. It opens Contacts only once that fetch has
 * ended. Tests read rows by section and row through PageHost, find contact buttons by their tag
 * among three button ids, and catch the intents the buttons start through the activity shadow. The
 * sections come out as Emergency, Dining, Guest Services, not in feed order, and the tests'
 * section indexes follow that order.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppPreferences;
import app.core.ContactHelper;
import app.core.LocationTracker;
import server.StubServer;

/** Contacts (issue 12): grouped by tag with today's hours, the contact buttons, the emergency SMS. */
@RunWith(RobolectricTestRunner.class)
public class ContactsPageTest {
    private TabViewController activity;
    private ContactViewController page;

    /** A week of hours, open 08:30 to 16:00 except on the closed day (Calendar.DAY_OF_WEEK). */
    private static String hours(int closedDay) {
        List<String> days = new ArrayList<>();
        // Calendar.SUNDAY is 1 and SATURDAY is 7, so the array has seven Sunday-first entries.
        // Passing 0 matches no day, which leaves every day open.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            // For example, hours(4) writes isOpen false only in the fourth entry, Wednesday.
            days.add("{\"isOpen\":" + (day != closedDay) + ",\"open\":\"08:30\",\"close\":\"16:00\"}");
        }
        return "[" + String.join(",", days) + "]";
    }

    @Before
    public void setUp() throws Exception {
        // Base Grill gets hours(today), so it is closed on whatever day the test runs. The other
        // contacts get hours(0) and are open every day.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String image = "\"imageUrl\":\"https://www.resort.example/contacts/cafe.png\"";
        PageHost.publish("/contacts/ContactsRoot.json", "{\"contactGroups\":["
                + "{\"tag\":\"services\",\"section\":\"Guest Services\",\"list\":[{\"name\":\"Ticket Office\",\"number\":\"555-0120\","
                + image + ",\"hoursOfOperation\":" + hours(0) + "},{\"name\":\"Lost and Found\"}]},"
                + "{\"tag\":\"emergency\",\"section\":\"Emergency\",\"list\":[{\"name\":\"Ski Patrol\",\"emergency\":true,"
                + "\"number\":\"555-0100\",\"sms\":\"555-0101\",\"message\":\"Call Ski Patrol.\"," + image + "}]},"
                + "{\"tag\":\"dining\",\"section\":\"Dining\",\"list\":["
                + "{\"name\":\"Summit Cafe\",\"number\":\"555-0110\",\"url\":\"https://www.resort.example/cafe\"," + image
                + ",\"hoursOfOperation\":" + hours(0) + "},"
                + "{\"name\":\"Base Grill\",\"mailto\":\"grill@resort.example\",\"url\":\"https://www.resort.example/grill\","
                + image + ",\"hoursOfOperation\":" + hours(today) + "}]}]}");
        // the app's start already read the shipped feed and marked today's check done
        ContactHelper.instance = null;
        // a tracker from an earlier test would hold that test's location service
        LocationTracker.instance = null;
        // Removing the stored check time, with commit so it is written before launch, stops the
        // new ContactHelper from skipping today's check.
        AppPreferences.prefs.edit().remove("lastContactsCheck").commit();
        activity = PageHost.launch();
        // The page is opened only after the fetch ends, so it is built from the published groups.
        PageHost.waitUntil(() -> !ContactHelper.getInstance().fetching);
        page = PageHost.open(activity, "Contacts");
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** The shown contact button of a row that stands for key, or null. */
    private static View button(View row, String key) {
        for (int id : new int[] { R.id.b0, R.id.b1, R.id.b2 }) {
            View button = row.findViewById(id);
            // Only a visible button counts, since a row hides the buttons it does not use. The tag
            // is the contact key, such as number, mailto or url.
            if (button.getVisibility() == View.VISIBLE && key.equals(button.getTag())) {
                return button;
            }
        }
        // null when no shown button carries the key, as for a contact that lacks that field.
        return null;
    }

    @Test
    public void contactsAreGroupedByTagWithTodaysHours() {
        assertEquals(List.of("Emergency", "Dining", "Guest Services"),
                List.of(page.titleForHeaderInSection(0), page.titleForHeaderInSection(1), page.titleForHeaderInSection(2)));
        // Row (1, 0) is Summit Cafe in Dining, and row (1, 1) is Base Grill, which is closed
        // today.
        View cafe = PageHost.row(page, 1, 0);
        assertEquals("Summit Cafe", ((TextView) cafe.findViewById(R.id.title)).getText().toString());
        assertEquals("8:30 AM\u20134:00 PM", ((TextView) cafe.findViewById(R.id.hours)).getText().toString());
        assertEquals("Closed", ((TextView) PageHost.row(page, 1, 1).findViewById(R.id.hours)).getText().toString());
    }

    @Test
    public void aFeedUpdateShowsOnTheOpenPage() throws Exception {
        // A one-group feed replaces the published one. The check time is removed again so
        // fetchContacts does not skip the fetch.
        PageHost.publish("/contacts/ContactsRoot.json", "{\"contactGroups\":[{\"tag\":\"emergency\",\"section\":\"Emergency\",\"list\":["
                + "{\"name\":\"First Aid\",\"imageUrl\":\"https://www.resort.example/contacts/cafe.png\"}]}]}");
        AppPreferences.prefs.edit().remove("lastContactsCheck").commit();
        ContactHelper.getInstance().fetchContacts();
        PageHost.waitUntil(() -> !ContactHelper.getInstance().fetching);
        // Settling after the fetch lets the open page rebind before its first row is read.
        PageHost.settle();
        assertEquals("First Aid", ((TextView) PageHost.row(page, 0, 0).findViewById(R.id.title)).getText().toString());
    }

    /** The other contact layouts' rows, rebound as the list scrolls, keep nothing of the contact shown before. */
    @Test
    public void reboundRichAndImageRowsShowOnlyTheirNewContact() {
        // One holder is bound first to Ski Patrol (0, 0), then to Lost and Found (2, 1), which has
        // only a name, as a recycled row would be.
        TrailRowHolder rich = new TrailRowHolder(page);
        rich.bind(new IndexPath(0, 0));
        rich.bind(new IndexPath(2, 1));
        assertEquals(View.GONE, rich.itemView.findViewById(R.id.firststack).getVisibility());
        // Here the order is reversed: Lost and Found first, then Ski Patrol, whose label must show
        // again.
        CellImageBinder image = new CellImageBinder(page, 2);
        image.bind(new IndexPath(2, 1));
        image.bind(new IndexPath(0, 0));
        assertEquals(View.VISIBLE, ((View) image.labelView).getVisibility());
    }

    @Test
    public void callEmailAndWebButtonsStartTheirIntents() {
        // Row (0, 0) is Ski Patrol. Its call button starts ACTION_DIAL, which opens the dialer
        // with the number rather than placing the call.
        button(PageHost.row(page, 0, 0), "number").performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());

        // Row (1, 1) is Base Grill, which has mailto and url but no number.
        button(PageHost.row(page, 1, 1), "mailto").performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:grill@resort.example", mail.getDataString());

        button(PageHost.row(page, 1, 1), "url").performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.resort.example/grill", web.getDataString());
    }

    @Test
    public void aContactWithoutANumberHasNoCallButton() {
        // Summit Cafe has a number, so it gets a call button. Base Grill has none, so it gets no
        // call button.
        assertTrue(button(PageHost.row(page, 1, 0), "number") != null);
        assertNull(button(PageHost.row(page, 1, 1), "number"));
    }

    @Test
    public void theEmergencyDialogSendsTheLocationBySms() {
        // The location permission is granted before the menu item is chosen, so the location
        // request below can go ahead.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_emergency));
        PageHost.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(44.2712);
        location.setLongitude(-71.3033);
        location.setTime(System.currentTimeMillis());
        // The simulated GPS fix arrives after the neutral button is tapped, and the SMS is written
        // from it.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        PageHost.settle();

        // The started intent carries the SMS intent in its EXTRA_INTENT extra.
        Intent sms = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:555-0101", sms.getDataString());
        // The coordinates are written with six decimals, so 44.2712 becomes 44.271200 and -71.3033
        // becomes -71.303300.
        assertTrue(sms.getStringExtra("sms_body").contains("Latitude: 44.271200 Longitude -71.303300"));
    }
}
