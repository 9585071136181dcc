/*
 * Exercises the Notifications page and incoming pushes under Robolectric against the stub server.
 * setUp clears the last history fetch, saves the resort's push production code, starts the server
 * and providers, and launches the tab shell; tearDown puts the code back, because the shared
 * resort config is changed by the empty-history test. Page tests open Notifications through
 * PageHost, wait for the history fetch, pick a tab and read row texts. Push tests hand a
 * PushMessage to the notification service extension, then replay the resulting intent by pausing,
 * delivering newIntent and resuming the activity.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.tabs.TabLayout;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.PushMessage;
import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.CloudApi;
import app.core.PushManager;
import app.core.ResortApp;
import app.core.UrlCache;
import app.dispatch.MultiActionClickListener;
import model.ConfigDictionary;
import model.JsonArray;
import server.StubServer;

/** Notifications (issue 15): the history and topics tabs, tags sent, an incoming push and its link. */
@RunWith(RobolectricTestRunner.class)
public class PushPageTest {
    /**
     * Kept so tests can pause, resume and deliver new intents to the running activity.
     */
    private ActivityController<TabViewController> controller;
    private TabViewController activity;
    /**
     * The resort config's own push dictionary, shared by every test; productionCode is its saved
     * value, restored in tearDown.
     */
    private ConfigDictionary pushCode;
    private String productionCode;

    @Before
    public void setUp() throws Exception {
        // the history is fetched once a minute at most: each test's page fetches it again
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Resetting to time 0 lets openNotifications wait for a new fetch: it waits until the
        // stamp is later than 0.
        PushManager.getInstance().lastHistoryFetch = new Date(0);
        pushCode = (ConfigDictionary) ResortApp.resortApi.resort.get("pushCode");
        productionCode = pushCode.getString("productionCode");
        StubServer.start();
        // the system starts the manifest's providers (WorkManager, lifecycle-process): the process start registers for push
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        controller = Robolectric.buildActivity(TabViewController.class).setup();
        activity = controller.get();
        PageHost.settle();
    }

    @After
    public void tearDown() {
        // Undoes historyWithNoMessagesShowsTheEmptyState, which swaps in a code whose history is
        // empty.
        pushCode.setObject(productionCode, "productionCode");
        StubServer.stop();
    }

    private PushViewController openNotifications() throws Exception {
        PushViewController page = PageHost.open(activity, "Notifications");
        // Returns only after the page's history fetch has stamped lastHistoryFetch, so rows
        // reflect the server's answer.
        PageHost.waitUntil(() -> PushManager.getInstance().lastHistoryFetch.getTime() > 0);
        return page;
    }

    /**
     * Index 0 is the history tab and index 1 the topics tab, as the tests use them.
     */
    private static void selectTab(PushViewController page, int index) {
        ((TabLayout) page.getView().findViewById(R.id.pushTab)).getTabAt(index).select();
        PageHost.settle();
    }

    /** The value of a tag as the push service holds it. */
    private static int tag(String name) {
        // -1 stays if the callback never ran; a tag the service lacks reads as 0 through getInt's
        // default.
        AtomicInteger value = new AtomicInteger(-1);
        Pushwoosh.getInstance().getTags(result -> value.set(((com.pushwoosh.tags.TagsBundle) result.getData()).getInt(name, 0)));
        // Runs the main looper so a callback posted there is done before the value is read.
        shadowOf(Looper.getMainLooper()).idle();
        return value.get();
    }

    @Test
    public void aShareInviteSentWithCreateMessageAppearsInTheHistoryTab() throws Exception {
        CloudApi leader = CloudApi.getInstance();
        // CloudApi is a singleton shared across tests, so its user and group are saved here and
        // restored in finally.
        ConfigDictionary user = leader.currentUserInfo, group = leader.selectedGroup;
        try {
            leader.currentUserInfo = new ConfigDictionary();
            // nanoTime makes the sender's name unique, so the history row matched is this run's
            // invite.
            leader.currentUserInfo.setObject("Ann " + System.nanoTime(), "display_name");
            leader.selectedGroup = new ConfigDictionary();
            leader.selectedGroup.setObject("Family", "group_name");
            leader.selectedGroup.setObject("42", "group_id");
            JsonArray devices = new JsonArray(1);
            devices.add("device-1");
            // The positive button sends the invite for the one device; the wait below ends when
            // OkHttp has no calls running, so the request has finished.
            new MultiActionClickListener(leader, devices, 1).onClick(null, DialogInterface.BUTTON_POSITIVE);
            PageHost.waitUntil(() -> UrlCache.client.dispatcher().runningCallsCount() == 0);

            PushViewController page = openNotifications();
            // The invite was sent just now, so it heads section 0 under Today.
            assertEquals("Today", page.titleForHeaderInSection(0));
            List<String> texts = PageHost.texts(PageHost.row(page, 0, 0));
            assertTrue(texts.toString(), texts.contains("Share Your Location"));
            assertTrue(texts.toString(), texts.contains(leader.currentUserInfo.getString("display_name")
                    + " has invited you to share your location at SnowKing Mountain with group \u201cFamily\u201d"));
        } finally {
            leader.currentUserInfo = user;
            leader.selectedGroup = group;
        }
    }

    @Test
    public void togglingATopicChangesTheTagsSentAndStaysAfterReopening() throws Exception {
        PushViewController page = openNotifications();
        selectTab(page, 1);
        assertEquals(List.of("Snow Reports"), PageHost.texts(PageHost.row(page, 0, 0)));
        SwitchCompat snow = PageHost.row(page, 0, 0).findViewById(R.id.switchView);
        int before = tag("snow");
        snow.performClick();
        // The expected tag comes from the switch's state after the tap; the assert proves the tap
        // changed it from the value read before.
        int expected = snow.isChecked() ? 1 : 0;
        assertTrue(expected != before);
        PageHost.waitUntil(() -> tag("snow") == expected);
        // the tags are read back; the reopened page's switch shows them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Leaves the page, so the reopened one builds its switch from the tags read back.
        activity.getSupportFragmentManager().popBackStackImmediate();
        page = openNotifications();
        selectTab(page, 1);
        assertEquals(expected == 1, ((SwitchCompat) PageHost.row(page, 0, 0).findViewById(R.id.switchView)).isChecked());
    }

    @Test
    public void anIncomingPushPostsANotificationWhoseTapOpensItsLink() {
        String link = "https://www.resort.example/lifts/" + System.nanoTime();
        new PushManager.RTNotificationServiceExtension().onMessageReceived(new PushMessage("Lift Update", "Summit Express is open again.", link));
        PageHost.settle();
        Notification note = null;
        // Keeps the last posted notification with this text; if none matches, note stays null and
        // the next line fails the test.
        for (Notification posted : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            note = "Summit Express is open again.".equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT))) ? posted : note;
        }
        assertEquals(".messages", note.getChannelId());
        assertEquals("Lift Update", String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // The intent saved in the notification's PendingIntent, which is what a tap would send.
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(TabViewController.class.getName(), tap.getComponent().getClassName());
        // Pause, newIntent, resume mirrors Android handing an intent to an already running
        // activity.
        controller.pause();
        controller.newIntent(tap);
        controller.resume();
        PageHost.settle();
        WebViewController web = (WebViewController) PageHost.top(activity);
        assertEquals(link, web.getArguments().getString(WebViewController.kURL));
    }

    @Test
    public void aTapOnATopicRowOpensNothing() throws Exception {
        PushViewController page = openNotifications();
        selectTab(page, 1);
        PageHost.row(page, 0, 0).performClick();
        PageHost.settle();
        // The top page is unchanged, so the tap opened no other page.
        assertEquals(page, PageHost.top(activity));
    }

    @Test
    public void aPushPendingOnResumeOpensItsLinkOnceAndClearsItsNotification() {
        String link = "https://www.resort.example/lifts/" + System.nanoTime();
        // Pausing first leaves the push pending when the activity comes back.
        controller.pause();
        new PushManager.RTNotificationServiceExtension().onMessageReceived(new PushMessage("Lift Update", "Summit Express is open again.", link));
        PageHost.settle();
        // Clears earlier starts so the next read returns only what the resume sent.
        shadowOf(activity).clearNextStartedActivities();
        // the user comes back without tapping: the sweep sends the push's tap, which Android hands to the shown activity
        controller.resume();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(link, sent.getDataString());
        controller.pause();
        controller.newIntent(sent);
        controller.resume();
        PageHost.settle();
        assertEquals(link, ((WebViewController) PageHost.top(activity)).getArguments().getString(WebViewController.kURL));
        // No second start after the link was handled: the link opens once.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Handling the pending push also removed its notification.
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void historyWithNoMessagesShowsTheEmptyState() throws Exception {
        // This code selects a stub-server history with no messages; tearDown restores the saved
        // code.
        pushCode.setObject("SNOWK-EMPTY", "productionCode");
        PushViewController page = openNotifications();
        assertEquals(0, page.numberOfRowsInSection(0));
        assertTrue(PageHost.texts(page.getView()).contains("No recent messages from SnowKing Mountain."));
    }
}
