package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.core.AccountManager;
import app.core.AppPreferences;
import app.core.AuthDialogListener;
import app.core.CloudApi;
import app.core.ResortApp;
import model.ConfigDictionary;
import model.DateValue;
import model.JsonArray;
import model.NumberValue;
import server.StubServer;

/**
 * Leaderboards (issue 20): days posted the way track detail posts them, ranked by the chosen
 * statistic within the chosen range; the display-name filter; a server error's message.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    private TabViewController activity;
    private TrackViewController page;
    private final String run = UUID.randomUUID().toString().substring(0, 6);
    private int startMonth, endMonth;

    @Before
    public void setUp() throws Exception {
        PageHost.forgetEarlierRequests();
        FirebaseAuth.getInstance().signOut();
        CloudApi manager = CloudApi.getInstance();
        manager.clearSession();
        manager.groupId = 0;
        manager.lastLeaderboardFetch = null;
        // the leaderboard opens on this season, ordered by vertical
        AppPreferences.putInt(0, "leadSelectedOrder");
        AppPreferences.putInt(0, "leadOrderMode");
        AppPreferences.putInt(4, "leadSpanMode");
        AppPreferences.putInt(0, "leadSeasonOffset");
        AppPreferences.putBoolean("leaderConsentOK", true);
        activity = PageHost.launch();
        // these users need not verify their e-mail (the account tests cover it)
        PageHost.verifyEmails(false);
        // a season that holds today and the days before it, whatever the month
        startMonth = ResortApp.resortApi.seasonStartMonth;
        endMonth = ResortApp.resortApi.seasonEndMonth;
        Calendar calendar = Calendar.getInstance();
        ResortApp.resortApi.seasonEndMonth = calendar.get(Calendar.MONTH) + 1;
        calendar.add(Calendar.DAY_OF_MONTH, -20);
        ResortApp.resortApi.seasonStartMonth = calendar.get(Calendar.MONTH) + 1;
        page = PageHost.open(activity, "My Tracks");
    }

    @After
    public void tearDown() throws Exception {
        FirebaseAuth.getInstance().signOut();
        CloudApi.getInstance().clearSession();
        CloudApi.getInstance().groupId = 0;
        ResortApp.resortApi.seasonStartMonth = startMonth;
        ResortApp.resortApi.seasonEndMonth = endMonth;
        StubServer.stop();
    }

    /** Signs up from My Tracks' sign-in header (New User) and waits for the leaderboard account. */
    private void signUp(String name) throws Exception {
        ProfileDialogFragment dialog = AccountTest.openProfile(activity, page);
        dialog.signinModeTabs.getTabAt(0).select();
        AccountTest.fill(dialog, name, name.replace(' ', '.') + "@resort.example", "powder42", "powder42");
        AccountTest.submit(dialog);
        PageHost.waitUntil(() -> CloudApi.getInstance().isSignedIn());
    }

    /** A day's log as track detail holds it: one run per vertical drop, from the date on. */
    private static ConfigDictionary day(Date date, double... drops) {
        JsonArray runs = new JsonArray();
        double start = (date.getTime() - DateValue.toDate(0).getTime()) / 1000.0;
        for (double drop : drops) {
            ConfigDictionary run = new ConfigDictionary();
            run.put(new NumberValue(start += 900), "trackStartTime");
            run.put(new NumberValue(300.0), "trackDuration");
            run.put(new NumberValue(drop), "trackDrop");
            run.put(new NumberValue(drop * 4), "trackDistance");
            run.put(new NumberValue(15.0), "trackMaxSpeed");
            runs.add(run);
        }
        ConfigDictionary log = new ConfigDictionary();
        log.put(new DateValue(date), "logDate");
        log.put(runs, "logRuns");
        return log;
    }

    /** Posts the day as track detail's "Post Log to Leaderboard" does, and waits until it is sent. */
    private static void post(ConfigDictionary day) throws Exception {
        CloudApi.getInstance().postLeadLog(day, true, null);
        PageHost.waitUntil(() -> AppPreferences.getStoredXml("leadPendingLog") == null);
    }

    /** Runs the action and waits for the leaderboard it fetches. */
    private static void fetched(Runnable action) throws Exception {
        Date before = CloudApi.getInstance().lastLeaderboardFetch;
        action.run();
        PageHost.waitUntil(() -> CloudApi.getInstance().lastLeaderboardFetch != before);
    }

    /** The leaderboard's rows of this run's users: "name tracks". */
    private List<String> rows(LeaderboardFragment board) {
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < board.numberOfRowsInSection(1); row++) {
            TextView name = PageHost.row(board, 1, row).findViewById(R.id.name);
            if (name.getText().toString().endsWith(run)) {
                rows.add(name.getText() + " " + ((TextView) PageHost.row(board, 1, row).findViewById(R.id.tracks)).getText());
            }
        }
        return rows;
    }

    private LeaderboardFragment openLeaderboard() throws Exception {
        LeaderboardFragment[] board = new LeaderboardFragment[1];
        fetched(() -> {
            PageHost.row(page, 0, 3).performClick();
            PageHost.settle();
            board[0] = (LeaderboardFragment) PageHost.top(activity);
        });
        return board[0];
    }

    @Test
    public void postedDaysAreRankedByTheChosenStatisticWithinTheRange() throws Exception {
        Date today = new Date();
        signUp("Alpha " + run);
        post(day(today, 1000, 1000));
        new AuthDialogListener(AccountManager.getInstance(), 1).onClick(null, 0);
        signUp("Bravo " + run);
        post(day(today, 300));
        post(day(new Date(today.getTime() - 2 * ResortApp.dayMillis), 400, 400, 400));

        LeaderboardFragment board = openLeaderboard();
        assertEquals(List.of("Alpha " + run + " 2", "Bravo " + run + " 4"), rows(board));
        fetched(() -> board.leaderTabs.getTabAt(board.tracksTabIndex).select());
        assertEquals(List.of("Bravo " + run + " 4", "Alpha " + run + " 2"), rows(board));
        // Day: today only, so Bravo's day before is left out
        fetched(() -> board.intervalTabs.getTabAt(1).select());
        assertEquals(List.of("Alpha " + run + " 2", "Bravo " + run + " 1"), rows(board));
    }

    @Test
    public void aDisplayNameWithABlockedWordIsRefused() {
        ProfileDialogFragment dialog = AccountTest.openProfile(activity, page);
        dialog.signinModeTabs.getTabAt(0).select();
        AccountTest.fill(dialog, "Bitch " + run, "blocked" + run + "@resort.example", "powder42", "powder42");
        dialog.primaryButton.performClick();
        PageHost.settle();
        assertEquals("Display Name Unavailable", AccountTest.alertTitle());
        assertTrue(dialog.isAdded());
        assertEquals(null, CloudApi.getInstance().userExternalId);
    }

    @Test
    public void aServerErrorShowsTheCodesMessage() throws Exception {
        // a signed-in user (group requests carry the user's token)
        signUp("Charlie " + run);
        // the group chosen last time, which its owner has since deleted on the server
        CloudApi.getInstance().groupId = 9999;
        PageHost.row(page, 0, 3).performClick();
        PageHost.settle();
        // opening fetches only when the last fetch is two hours old; a range tab always fetches
        ((LeaderboardFragment) PageHost.top(activity)).intervalTabs.getTabAt(1).select();
        PageHost.waitUntil(() -> "Cannot Show Group".equals(AccountTest.alertTitle()));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The group does not exist.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
