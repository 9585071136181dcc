package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowView;

import app.core.AppPreferences;
import app.core.TicketManager;
import server.StubServer;

/**
 * The list machinery (SectionedListAdapter's sections, SwipeHelper's swipe-to-delete, the
 * pull-to-refresh listener) through the Lift Tickets page, opened from the More list as a user
 * does, with the stand-in ticket office holding the tickets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TicketListPageTest {
    private TabViewController activity;
    private TicketListController page;

    @Before
    public void setUp() throws Exception {
        // views animate as they are drawn, as on a device (the pull-to-refresh spinner's end starts the refresh)
        ShadowView.setUseRealViewAnimations(true);
        StubServer.start();
        activity = Robolectric.buildActivity(TabViewController.class).setup().get();
        settle();
        sellFourDayTicket("ACTIVE");
        TicketManager tickets = TicketManager.getInstance();
        tickets.tickets.clear();
        tickets.redeemTicket("SK4DAY00001");
        waitUntil(() -> tickets.tickets.size() == 1);
        tickets.redeemTicket("SKSEASON002");
        waitUntil(() -> tickets.tickets.size() == 2);
        ListView more = activity.findViewById(R.id.tab_list);
        for (int i = 0; i < more.getCount(); i++) {
            View item = more.getAdapter().getView(i, null, more);
            if (texts(item).contains("Lift Tickets")) {
                more.performItemClick(item, i, more.getItemIdAtPosition(i));
            }
        }
        settle();
        page = (TicketListController) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        waitUntil(() -> page.refreshView != null && !page.refreshView.isRefreshing());
    }

    @After
    public void tearDown() {
        StubServer.stop();
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test
    public void sectionsAndRowsComeFromTheTickets() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < page.recyclerView.getChildCount(); i++) {
            shown.addAll(texts(page.recyclerView.getChildAt(i)));
        }
        assertEquals("Create Ticket From Ticket Code", shown.get(0));
        assertEquals("Saved Tickets", shown.get(1));
        assertEquals("Adult 4-Day Lift Ticket\nSK4DAY00001 [R-10482]", shown.get(2));
        assertTrue(shown.get(3).startsWith("Valid Dec 19 - Dec 22 (ACTIVE)"));
        assertEquals("Season Pass\nSKSEASON002 [R-10517]", shown.get(4));
        // section 0's untitled header, its create row, the "Saved Tickets" header and two tickets
        assertEquals(5, page.rootAdapter.getItemCount());
    }

    @Test
    public void aConfirmedSwipeRemovesAnEditableRowOnly() throws Exception {
        // the create-ticket row may not be edited: it stays in place and nothing goes
        swipe(1);
        assertEquals(-1, BaseListFragment.getSwipeHelper(page).swipedPosition);
        assertEquals(0f, row(1).getTranslationX(), 0f);
        assertEquals(5, page.rootAdapter.getItemCount());
        // a ticket opens over its Delete button, and the tap on it removes the ticket
        swipe(3);
        assertEquals(3, BaseListFragment.getSwipeHelper(page).swipedPosition);
        tapDelete(3);
        assertEquals(1, TicketManager.getInstance().tickets.size());
        assertEquals("SKSEASON002", TicketManager.getInstance().tickets.get(0).code);
        assertFalse(AppPreferences.getString("tickets").contains("SK4DAY00001"));
        assertEquals(4, page.rootAdapter.getItemCount());
        assertEquals("Season Pass\nSKSEASON002 [R-10517]", texts(row(3)).get(0));
    }

    @Test
    public void pullToRefreshReloadsTheTickets() throws Exception {
        sellFourDayTicket("EXPIRED");
        int[] at = new int[2];
        page.recyclerView.getLocationInWindow(at);
        float x = at[0] + page.recyclerView.getWidth() / 2f;
        // a pull that the list took as a scroll (it happens under Robolectric's timing) is pulled again, as a user does
        for (int pull = 0; pull < 3 && !page.refreshView.isRefreshing() && !texts(row(3)).contains("Valid Dec 19 - Dec 22 (EXPIRED)"); pull++) {
            drag(x, at[1] + 20, x, at[1] + 620);
        }
        waitUntil(() -> texts(row(3)).contains("Valid Dec 19 - Dec 22 (EXPIRED)"));
        assertFalse(page.refreshView.isRefreshing());
    }

    /** Swipes the row at this adapter position from right to left across most of the list. */
    private void swipe(int position) throws Exception {
        View view = row(position);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        drag(at[0] + view.getWidth() * 0.9f, y, at[0] + view.getWidth() * 0.1f, y);
    }

    /** Taps where an open row shows its Delete button, at the list's right end. */
    private void tapDelete(int position) throws Exception {
        View view = row(position);
        int[] at = new int[2];
        page.recyclerView.getLocationInWindow(at);
        float x = at[0] + page.recyclerView.getWidth() - 10, y = at[1] + view.getTop() + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, down + 50, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** A finger moved from (x0, y0) to (x1, y1) on the window in twenty steps. */
    private void drag(float x0, float y0, float x1, float y1) throws Exception {
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 20; i++) {
            touch(down, down + 16 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20);
            draw();
        }
        touch(down, down + 16 * 21, MotionEvent.ACTION_UP, x1, y1);
        settle();
    }

    private void touch(long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The view of the list row at this adapter position, as drawn now. */
    private View row(int position) {
        return page.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Draws the window as a frame does: ItemTouchHelper moves a swiped row when it is drawn, and
     * view animations step on the frame's drawing time, which ViewRootImpl sets before it draws.
     */
    private void draw() {
        View root = activity.getWindow().getDecorView();
        try {
            Field info = View.class.getDeclaredField("mAttachInfo");
            info.setAccessible(true);
            Object attachInfo = info.get(root);
            Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(attachInfo, SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Runs the main looper and its frames for a second of app time, drawing the window after. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        draw();
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
            Thread.sleep(20);
        }
    }

    /** The ticket office holds the four-day ticket SK4DAY00001 with this status from now on. */
    private static void sellFourDayTicket(String status) throws Exception {
        String body = "{\"reference\":\"R-10482\",\"status\":\"" + status + "\","
                + "\"product\":\"Adult 4-Day Lift Ticket\",\"validity\":\"Valid Dec 19 - Dec 22\"}";
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("stubs.server") + "/api/v1/tickets/SK4DAY00001").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    /** The shown texts under view, in layout order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
