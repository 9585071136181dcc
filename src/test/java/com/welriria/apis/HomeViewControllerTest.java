/*
 * Robolectric tests of the home tab against StubServer. Setup signs out of Firebase, clears the
 * CloudApi session, builds TabViewController and forces a conditions refresh before settling.
 * Tests read what is shown by walking the view tree with texts(), and find notice popups among the
 * window views. postNoticeAndComeToForeground() changes the server's notice over HTTP and
 * broadcasts a foreground event. Tests that change the shared feeds, notice or config put them
 * back in finally blocks.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.welriria.SNOWKING.R;
import com.welriria.activity.TabViewController;
import com.welriria.cells.BaseCell;
import com.welriria.cells.ConditionsCell;
import com.welriria.cells.LiftsCell;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.AppPreferences;
import app.core.ConditionsManager;
import app.core.LiftStatus;
import app.core.ResortApp;
import model.ConfigDictionary;
import model.JsonArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import server.StubServer;

/** The home tab: the tiles of Home.plist with the feeds' values, and the server's notice on the banner and as a popup once. */
@RunWith(RobolectricTestRunner.class)
public class HomeViewControllerTest {

	/**
	 * Its direct children are the tiles.
	 */
	private ViewGroup home;

	@Before
	public void openHome() throws Exception {
		// Started before the activity is built, so its first feed requests reach the server.
		StubServer.start();
		// an account an earlier test left signed in would add its day to Home
		com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
		app.core.CloudApi.getInstance().clearSession();
		// setup() takes the activity through create, start and resume.
		home = Robolectric.buildActivity(TabViewController.class).setup().get().findViewById(R.id.homeView);
		ConditionsManager.getInstance().refresh(true); // the process outlives the test: an earlier test's feed may still be held
		settle();
	}

	@Test
	public void homeShowsTheConfiguredTilesWithTheirValues() {
		List<String> types = new ArrayList<>();
		for (int i = 0; i < home.getChildCount(); i++) {
			// Only direct BaseCell children are counted, in layout order.
			if (home.getChildAt(i) instanceof BaseCell) {
				types.add(home.getChildAt(i).getClass().getSimpleName());
			}
		}
		// Eight tiles in this order.
		assertEquals(List.of("BannerCell", "ConditionsCell", "LiftsCell", "InfoCell", "InfoCell", "SimpleCell", "PictureCell", "TrackerCell"), types);
		// Joined with "|" so the regex can require labels and values to be adjacent.
		String shown = String.join("|", texts(home, new ArrayList<>()));
		// Either unit system is accepted, e.g. "5 in" or "12 cm" and "25 °F" or "-4 °C".
		assertTrue(shown, shown.matches(".*\\|Snow Report\\|New Snow\\|(5 in|12 cm)\\|Temperature\\|(25 °F|-4 °C)\\|.*"));
		assertTrue(shown, shown.contains("|Lifts|2/4|Open|Summit Express|"));
		assertTrue(shown, shown.contains("|Track Your Day|Vertical|"));
	}

	@Test
	public void tileOfUnknownTypeIsSkippedAndTheRestFollow() {
		List<String> shown = texts(home, new ArrayList<>());
		assertFalse(shown.contains("Parking"));
		// The text after "Your Day" is the next tile's title, so nothing was drawn between those
		// two tiles.
		assertEquals("Track Your Day", shown.get(shown.indexOf("Your Day") + 1));
	}

	@Test
	public void serverNoticeShowsOnTheBannerAndAsThePopupOnce() throws Exception {
		// Read from a path relative to the working directory, then used to restore the server in
		// finally.
		String notice = Files.readString(Paths.get("stubs/server/data/notices/snowking.json"));
		String parade = notice.replace("Night Skiing", "Torch Parade");
		// Closes any popup shown at launch, so the later counts start from none.
		for (View popup : popups()) {
			popup.findViewById(R.id.popupClose).performClick();
		}
		try {
			// The resort posts a new banner message and a new popup; the app asks when it comes to the foreground.
			postNoticeAndComeToForeground(parade.replace("The Summit chair opens at 8:30 today.", "Lift 4 opens at noon."));
			assertTrue(texts(home, new ArrayList<>()).containsAll(List.of("Welcome", "Lift 4 opens at noon.")));
			List<View> popups = popups();
			// Exactly one popup: the one whose content changed.
			assertEquals(1, popups.size());
			assertEquals("Torch Parade", ((TextView) popups.get(0).findViewById(R.id.popupTitle)).getText().toString());
			popups.get(0).findViewById(R.id.popupClose).performClick();

			// Only the banner changes next: it follows, and the popup already seen stays closed.
			postNoticeAndComeToForeground(parade);
			assertTrue(texts(home, new ArrayList<>()).contains("The Summit chair opens at 8:30 today."));
			// The popup content is unchanged and was already closed, so it stays closed.
			assertEquals(List.of(), popups());
		} finally {
			// Restores the original notice even if an assertion failed, for later tests in the
			// same process.
			postNoticeAndComeToForeground(notice);
		}
	}

	@Test
	public void tilesFollowTheirDataPastWhatTheyFirstShow() throws Exception {
		// A lift tile built before the feed named its lift (one the feed alone gives) shows it once a feed does.
		String feed = Files.readString(Paths.get("stubs/server/data/feeds/lifts.xml"));
		ConfigDictionary tile = new ConfigDictionary();
		// The lift feed file does not list lift "9", so the name starts hidden.
		tile.setString("9", "liftID");
		LiftsCell lifts = new LiftsCell(home.getContext(), tile);
		assertEquals(View.GONE, lifts.liftName.getVisibility());
		try {
			// The extra lift is added just before the closing tag and handed straight to
			// onResponse, with no request.
			LiftStatus.getInstance().onResponse(feed.replace("</lifts>", "<lift heading=\"9\" status=\"open\"/></lifts>"), "lifts.xml");
			settle();
			assertEquals(View.VISIBLE, lifts.liftName.getVisibility());
			assertEquals(View.VISIBLE, lifts.liftStatus.getVisibility());
		} finally {
			// Stops the cell's updates, then puts back the unmodified feed.
			lifts.unregister();
			LiftStatus.getInstance().onResponse(feed, "lifts.xml");
		}

		// A conditions tile given more keys than its five rows shows the first five.
		ConfigDictionary dictionary = new ConfigDictionary();
		JsonArray keys = new JsonArray();
		// Six keys for five rows. The fourth label, labels[3], comes from the fourth key,
		// "tempBase".
		for (String key : List.of("snow1", "tempBase", "snow1", "tempBase", "snow1", "tempBase")) {
			ConfigDictionary keyInfo = new ConfigDictionary();
			keyInfo.setString(key, "key");
			keyInfo.setString(key, "prompt");
			keys.add(keyInfo);
		}
		dictionary.put("keys", keys);
		ConditionsCell conditions = new ConditionsCell(home.getContext(), dictionary);
		assertEquals("tempBase", conditions.labels[3].getText().toString().trim());
		conditions.unregister();
	}

	@Test
	public void aTileOpensItsPageWhenAnEarlierPageHasNoExplainText() throws Exception {
		TabViewController activity = (TabViewController) home.getContext();
		ConfigDictionary plain = new ConfigDictionary();
		plain.setObject("WebListViewController", "controllerName");
		// A page config with only a controller name and no explain text, placed first in the
		// config list.
		activity.configStore.items.add(0, plain);
		try {
			// Advances the looper's clock two seconds before tapping.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			for (int i = 0; i < home.getChildCount(); i++) {
				// Taps every ConditionsCell's button.
				if (home.getChildAt(i) instanceof ConditionsCell) {
					((BaseCell) home.getChildAt(i)).button.performClick();
				}
			}
			settle();
			assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ConditionsViewController);
		} finally {
			// Takes the inserted entry back out of the list.
			activity.configStore.items.remove(plain);
		}
	}

	private static void postNoticeAndComeToForeground(String notice) throws Exception {
		// The server address comes from the "stubs.server" system property. The notice is posted
		// for this app's resort id.
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("stubs.server")
				+ "/getNoticeDictionary?resortId=" + ResortApp.resortApi.getResortId()).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(notice.getBytes(StandardCharsets.UTF_8));
		}
		// Fails right here if the server did not accept the notice.
		assertEquals(200, connection.getResponseCode());
		// Clears the stored last-check value before the foreground broadcast.
		AppPreferences.remove("lastNoticeCheck");
		ResortApp.broadcastAction(".appToForeground");
		settle();
	}

	/**
	 * Depth-first, in child order. Visibility is checked only on TextViews, so visible texts
	 * inside a hidden container are still collected.
	 */
	private static List<String> texts(View view, List<String> out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	/** The open notice popups: windows holding a popup title. */
	private static List<View> popups() {
		List<View> popups = new ArrayList<>();
		// Includes the activity's own window; only windows holding a popup title are kept.
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (window.findViewById(R.id.popupTitle) != null) {
				popups.add(window);
			}
		}
		return popups;
	}

	/** Runs the main looper until it and the stand-in server have been quiet for a while. */
	public static void settle() throws InterruptedException {
		// Stops after three quiet rounds in a row, or after 60 rounds, at most about 3 s of real
		// sleep. A round counts as quiet only if, at its start, the looper was idle and the server
		// was not busy.
		for (int quiet = 0, round = 0; quiet < 3 && round < 60; round++) {
			boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && !StubServer.busy();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			// idleFor advances only the looper clock, so the real sleep gives server threads time
			// to run.
			Thread.sleep(50);
			quiet = idle ? quiet + 1 : 0;
		}
	}
}
