package com.welriria.apis;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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

import server.StubServer;

/**
 * Test support for the page tests: the tab shell under Robolectric with the stand-in server
 * running, feeds published to it, and the rows and texts a page shows.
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
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("stubs.server") + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new AssertionError("publish " + path + ": " + connection.getResponseCode());
        }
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

    static <T extends Fragment> T show(TabViewController activity, T fragment) {
        activity.showFragment(fragment);
        settle();
        return fragment;
    }

    /** The page the shell shows on top. */
    static Fragment top(TabViewController activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.welriria.SNOWKING.R.id.fragmentContainer);
    }

    static RecyclerView list(BaseListFragment page) {
        return page.recyclerView;
    }

    /** The view of the list row bound at adapter position. */
    static View row(BaseListFragment page, int position) {
        RecyclerView list = page.recyclerView;
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The adapter position of a row (not a header) with the given path. */
    static int position(BaseListFragment page, int section, int row) {
        for (int i = 0; i < page.rootAdapter.getItemCount(); i++) {
            IndexPath path = page.rootAdapter.indexPathAt(i);
            if (path.section == section && path.row == row) {
                return i;
            }
        }
        throw new AssertionError("no row " + section + "/" + row);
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
