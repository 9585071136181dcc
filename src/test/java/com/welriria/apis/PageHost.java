package com.welriria.apis;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welriria.activity.TabViewController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import model.ConfigDictionary;
import server.StubServer;

/**
 * Test support for the page tests: the tab shell under Robolectric with the stand-in server
 * running, feeds published to it, pages opened from the More list, and the texts a page shows.
 */
final class PageHost {
    private PageHost() {}

    static TabViewController launch() throws Exception {
        StubServer.start();
        TabViewController activity = Robolectric.buildActivity(TabViewController.class).setup().get();
        settle();
        return activity;
    }

    /** Publishes body as what the stand-in server serves at path (a feed the resort updates). */
    static void publish(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.start() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new AssertionError("publish " + path + ": " + connection.getResponseCode());
        }
    }

    /** The cloud API's requests whose answers went with an earlier test's looper: none is under way now. */
    static void forgetEarlierRequests() {
        app.core.CloudApi.getInstance().activeCall = null;
        app.core.CloudApi.getInstance().pendingCommand = null;
        app.core.AppPreferences.remove("leadPendingCommand");
    }

    /** Publishes the shipped resort config with e-mail verification on or off and waits until the app has it. */
    static void verifyEmails(boolean on) throws Exception {
        String resort = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data/resortConfig/snowking.json")), StandardCharsets.UTF_8);
        publish("/getResortConfig?resortId=snowking", on ? resort : resort.replace("\"verifiesEmailAddress\": true", "\"verifiesEmailAddress\": false"));
        // a fetch under way lands first; one whose answer went with an earlier test's looper never would
        for (long end = System.currentTimeMillis() + 2000; app.core.ResortApp.configCall != null && System.currentTimeMillis() < end; ) {
            settle();
            Thread.sleep(20);
        }
        app.core.ResortApp.configCall = null;
        app.core.ResortApp.fetchResortConfig();
        waitUntil(() -> app.core.ResortApp.configCall == null && app.core.ResortApp.configuration.containsKey("verifiesEmailAddress")
                && app.core.ResortApp.configuration.getBoolean("verifiesEmailAddress") == on);
    }

    /** Runs the main looper (and time) until done holds, for at most ten seconds. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
            Thread.sleep(20);
        }
    }

    /** Lets pending work, frames and the one-second tap guard pass. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Taps the More list's row with the given title, as the user does, and returns the page shown. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T open(TabViewController activity, String title) {
        for (int i = 0; i < activity.configStore.items.size(); i++) {
            if (title.equals(((ConfigDictionary) activity.configStore.get(i)).getString("fragmentTitle"))) {
                activity.tabList.performItemClick(null, i, i);
                settle();
                return (T) top(activity);
            }
        }
        throw new AssertionError("no More item " + title);
    }

    /** The page the shell shows on top. */
    static Fragment top(TabViewController activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.welriria.SNOWKING.R.id.fragmentContainer);
    }

    /** The view of the list row bound at section/row. */
    static View row(BaseListFragment page, int section, int row) {
        int position = page.rootAdapter.positionOf(new IndexPath(section, row));
        page.recyclerView.scrollToPosition(position);
        settle();
        return page.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of the shown TextViews under view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
