package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welriria.activity.TabViewController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.TicketManager;
import app.swipe.SwipeHelper;
import server.StubServer;

/** Issue 14: the Lift Tickets page (More → Lift Tickets) and the ticket service behind it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TicketListControllerTest {

	private TabViewController activity;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	/** A fresh process: the ticket list is read again from what was saved. */
	@Before
	public void restart() throws Exception {
		Field instance = TicketManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		activity = Robolectric.buildActivity(TabViewController.class).setup().get();
		settle(() -> false);
		tap(find(activity, "More"));
		tap(find(activity, "Lift Tickets"));
	}

	@Test
	public void validCodeAddsTheTicketAndListsIt() throws Exception {
		addTicket("SK4DAY00001");
		assertNotNull(find(activity, "Adult 4-Day Lift Ticket\nSK4DAY00001 [R-10482]"));
		assertNotNull(find(activity, "Valid Dec 19 - Dec 22 (ACTIVE)\nTap to open your Direct-To-Lift code"));
	}

	@Test
	public void invalidCodeKeepsCreateDisabled() throws Exception {
		Button create = typeCode("SK4DAY0000");
		assertFalse(create.isEnabled());
		((EditText) find(create.getRootView(), "SK4DAY0000")).setText("SK4DAY-0001");
		assertFalse(create.isEnabled());
		((EditText) find(create.getRootView(), "SK4DAY-0001")).setText("SK4DAY00001");
		assertTrue(create.isEnabled());
	}

	@Test
	public void onlyAnActiveTicketOpensItsCode() throws Exception {
		addTicket("SK1DAY00003");
		tap(find(activity, "Child 1-Day Lift Ticket\nSK1DAY00003 [R-09960]"));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("showTicket"));
		addTicket("SKSEASON002");
		tap(find(activity, "Season Pass\nSKSEASON002 [R-10517]"));
		DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("showTicket");
		assertNotNull(find(shown.getDialog().getWindow().getDecorView(), "Season Pass\n\nDirect-To-Lift code\nSKSEASON002\n\nReference R-10517\nValid all season (ACTIVE)"));
	}

	@Test
	public void swipeDeletesTheTicketForGood() throws Exception {
		addTicket("SK4DAY00001");
		addTicket("SKSEASON002");
		View row = find(activity, "Adult 4-Day Lift Ticket\nSK4DAY00001 [R-10482]");
		RecyclerView list = (RecyclerView) activity.findViewById(com.welriria.SNOWKING.R.id.recycle);
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		SwipeHelper swipe = BaseListFragment.getSwipeHelper(FragmentManager.findFragment(list));
		swipe.onSwiped(list.getChildViewHolder(row), ItemTouchHelper.LEFT);
		// the tap lands on the Delete button, in the space the swiped row leaves
		int[] at = new int[2];
		row.getLocationOnScreen(at);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			swipe.touchListener.onTouch(list, MotionEvent.obtain(now, now, action, at[0] + row.getWidth() - 10, at[1] + row.getHeight() / 2, 0));
		}
		settle(() -> false);
		assertNull(find(activity, "SK4DAY00001"));
		restart();
		assertNull(find(activity, "SK4DAY00001"));
		assertNotNull(find(activity, "Season Pass\nSKSEASON002 [R-10517]"));
	}

	private Button typeCode(String code) throws Exception {
		tap(find(activity, "Create Ticket From Ticket Code"));
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("createTicket");
		((TicketDialogFragment) dialog).ticketField.setText(code);
		return ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
	}

	private void addTicket(String code) throws Exception {
		Button create = typeCode(code);
		assertTrue(create.isEnabled());
		create.performClick();
		settle(() -> find(activity, code) != null);
	}

	/** Runs the main looper in steps of app time until the condition holds (or a few rounds pass quietly). */
	private static void settle(BooleanSupplier done) throws InterruptedException {
		for (int round = 0; round < 40 && !(round >= 4 && done.getAsBoolean()); round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			Thread.sleep(50);
			if (round == 6 && !done.getAsBoolean() && !StubServer.busy()) {
				round = 40;
			}
		}
	}

	/** A finger's tap on the view: a disabled view ignores it, as on a device. */
	private static void tap(View view) throws InterruptedException {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		touch(view.getRootView(), at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
		settle(() -> false);
	}

	private static void touch(View root, int x, int y) {
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static View find(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	/** The shown view whose text is (or, for a short text, contains) the given text. */
	private static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
