package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welriria.activity.TabViewController;
import com.welriria.apis.OnboardingFragment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.AppPreferences;
import app.core.ResortApp;
import model.DateValue;
import server.StubServer;

/** Issue 24: on resume the resort's configuration decides whether the app must be updated or is closed for the season. */
@RunWith(RobolectricTestRunner.class)
public class BaseMainActivityTest {

	private static final String CONFIG = "stubs/server/data/resortConfig/snowking.json";

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	/** A fresh install whose clock reads the wall clock, once the configuration fetch of the app's start is done. */
	@Before
	public void freshInstall() throws Exception {
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		// a fetch an earlier test left under way was answered to that test's looper: its flag never clears
		ResortApp.configCall = null;
		settle();
		kept = new java.util.HashMap<>(AppPreferences.prefs.getAll());
		AppPreferences.prefs.edit().clear().commit();
		// the cloud API (one object for the process) sets this default when it is made at a fresh install's start
		AppPreferences.initDefault("leaderboardHideName", "LeaderboardHideName");
	}

	/** What the preferences held before the fresh install: later test classes find it again (with the defaults the app set since). */
	private java.util.Map<String, ?> kept;

	@After
	public void republish() throws Exception {
		publish(Files.readString(Paths.get(CONFIG)));
		android.content.SharedPreferences.Editor editor = AppPreferences.prefs.edit();
		kept.forEach((key, value) -> {
			if (value instanceof String) editor.putString(key, (String) value);
			else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
			else if (value instanceof Integer) editor.putInt(key, (Integer) value);
			else if (value instanceof Long) editor.putLong(key, (Long) value);
			else if (value instanceof Float) editor.putFloat(key, (Float) value);
		});
		editor.commit();
	}

	@Test
	public void newerVersionShowsTheUpdatePageUntilItsButton() throws Exception {
		publish(Files.readString(Paths.get(CONFIG)).replace("\"enableUpdate\": false", "\"enableUpdate\": true")
				.replace("\"appVersionAndroid\": 1", "\"appVersionAndroid\": 2"));
		ActivityController<TabViewController> controller = resumeTwice();
		OnboardingFragment page = gate(controller.get());
		View view = page.getDialog().getWindow().getDecorView();
		assertTrue(texts(view).contains("Update SnowKing to the Latest Version"));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		controller.pause().resume();
		settle();
		assertTrue(page.getDialog().isShowing());
		assertEquals("Update\u2026", page.doneButton.getText().toString());
		page.doneButton.performClick();
		settle();
		assertNull(page.getDialog());
		assertEquals("com.android.vending", shadowOf(controller.get()).getNextStartedActivity().getPackage());
	}

	@Test
	public void seasonEndedOver45DaysAgoShowsTheClosedPage() throws Exception {
		Instant ended = Instant.now().minus(Duration.ofDays(46));
		publish(Files.readString(Paths.get(CONFIG)).replace("2027-04-18", ended.toString().substring(0, 10)));
		ResortApp.resortApi.resort.put(new DateValue(new Date(ended.toEpochMilli())), "endDate");
		OnboardingFragment page = gate(resumeTwice().get());
		assertTrue(texts(page.getDialog().getWindow().getDecorView()).contains("SnowKing Is Temporarily Unavailable"));
		assertEquals(View.GONE, page.doneButton.getVisibility());
	}

	@Test
	public void currentConfigShowsNeither() throws Exception {
		Instant ends = Instant.now().plus(Duration.ofDays(60));
		publish(Files.readString(Paths.get(CONFIG)).replace("2027-04-18", ends.toString().substring(0, 10)));
		ResortApp.resortApi.resort.put(new DateValue(new Date(ends.toEpochMilli())), "endDate");
		assertNull(gate(resumeTwice().get()));
	}

	/** Starts the app (its first resume fetches the configuration) and resumes it again. */
	private static ActivityController<TabViewController> resumeTwice() throws Exception {
		ActivityController<TabViewController> controller = Robolectric.buildActivity(TabViewController.class).setup();
		settle();
		controller.pause().resume();
		settle();
		return controller;
	}

	private static OnboardingFragment gate(TabViewController activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof OnboardingFragment && "forceUpdate".equals(((OnboardingFragment) fragment).pageKey)) {
				return (OnboardingFragment) fragment;
			}
		}
		return null;
	}

	private static void publish(String config) throws Exception {
		Request request = new Request.Builder().url(System.getProperty("stubs.server") + "/getResortConfig?resortId=snowking")
				.post(RequestBody.create(config, MediaType.get("application/json"))).build();
		new OkHttpClient().newCall(request).execute().close();
	}

	/** Runs the main looper until the configuration fetch is answered and the looper is quiet. */
	private static void settle() throws InterruptedException {
		for (int quiet = 0, round = 0; quiet < 3 && round < 60; round++) {
			boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && ResortApp.configCall == null && !StubServer.busy();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(50);
			quiet = idle ? quiet + 1 : 0;
		}
	}

	private static String texts(View view) {
		StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}
}
