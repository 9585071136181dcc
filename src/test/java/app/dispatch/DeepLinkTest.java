package app.dispatch;

import static com.welriria.apis.HomeViewControllerTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.startup.InitializationProvider;

import com.google.android.gms.location.Geofence;
import com.welriria.activity.TabViewController;
import com.welriria.app.LocationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppPreferences;
import app.core.GeofenceManager;
import app.core.LocationTracker;
import app.core.ResortApp;
import server.StubServer;

/** Issue 25: the base-area geofence's prompt, the app's links and its shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
	/**
	 * The Robolectric application, used for permissions, system services and the started-service
	 * queue.
	 */
	private Application app;
	/**
	 * Each open() feeds its intent to this activity and then takes it through pause and resume.
	 */
	private ActivityController<TabViewController> controller;

	@Before
	public void launch() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The system starts the manifest's start-up provider (WorkManager, for the geofences).
		Robolectric.setupContentProvider(InitializationProvider.class);
		// Clearing both singletons makes the manager and tracker be built afresh for this test.
		// trackState and runTrackCheck are reset with them.
		LocationTracker.instance = null;
		GeofenceManager.instance = null;
		GeofenceManager.trackState = -1;
		AppPreferences.remove("runTrackCheck");
		controller = Robolectric.buildActivity(TabViewController.class).setup();
		settle();
	}

	@After
	public void stopTracking() {
		// hasAppUpdate is static, so it is set back here; otherwise the prompt flag would carry
		// into the next test.
		ResortApp.hasAppUpdate = false;
		GeofenceManager.instance = null;
		// Ending tracking here leaves the next test starting at mode 0, whatever this test left
		// running.
		LocationTracker.getInstance().updateTracking(20);
	}

	@Test
	public void enteringTheBaseAreaPromptsAndItsButtonStartsTracking() throws Exception {
		// The base-area prompt is a feature that the app's flag turns on; nothing in the app sets it.
		ResortApp.hasAppUpdate = true;
		GeofenceManager manager = GeofenceManager.getInstance();
		// The intent is built by hand with the extras that GeofencingEvent.fromIntent reads: the
		// transition and a list of marshalled Parcels. Only the "baseRegion" fence from the
		// manager's own request is included.
		Intent enter = new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);
		ArrayList<byte[]> regions = new ArrayList<>();
		for (Geofence region : manager.geofenceRequest.getGeofences()) {
			if (region.getRequestId().equals("baseRegion")) {
				Parcel parcel = Parcel.obtain();
				((Parcelable) region).writeToParcel(parcel, 0);
				regions.add(parcel.marshall());
				parcel.recycle();
			}
		}
		enter.putExtra("com.google.android.location.intent.extra.geofence_list", regions);
		// Sending it through the manager's own PendingIntent delivers it to the same receiver that
		// a real transition would reach.
		manager.geofencePendingIntent.send(app, 0, enter);
		idle();

		// Robolectric brings no process to the foreground: the app is told as it is in the background,
		// by a notification that opens it.
		Notification atBase = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4);
		assertEquals("At Base Area", atBase.extras.getString(Notification.EXTRA_TITLE));
		// The notification's content intent is handed to the activity as a new intent, then a
		// resume makes the activity handle it.
		controller.newIntent(shadowOf(atBase.contentIntent).getSavedIntent());
		controller.pause().resume();
		idle();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals("Would you like to track your runs?", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		// Accepting the prompt must set mode 4 and start LocationService.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(4, LocationTracker.getInstance().trackingMode);
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void shortcutLinksStartAndStopTrackingAndSwapTheShortcuts() throws Exception {
		open("snowking://shortcut/start_tracking");
		assertEquals(4, LocationTracker.getInstance().trackingMode);
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Once tracking is on, the stop shortcut id4 must sit beside the update shortcut id1.
		// Stopping then swaps it for the start shortcut id2.
		assertEquals("[id1 Check for Update snowking://shortcut/update, id4 Stop Tracking snowking://shortcut/stop_tracking]",
				shortcuts("id4"));

		open("snowking://shortcut/stop_tracking");
		assertEquals(0, LocationTracker.getInstance().trackingMode);
		assertEquals("[id1 Check for Update snowking://shortcut/update, id2 Start Tracking snowking://shortcut/start_tracking]",
				shortcuts("id2"));
	}

	@Test
	public void unknownLinksAreIgnoredOrAnswered() throws Exception {
		int fragments = controller.get().getSupportFragmentManager().getFragments().size();
		open("snowking://nowhere/start_tracking");
		// An unknown host must leave the intent's data cleared, add no fragment and leave tracking
		// off.
		assertNull(controller.get().getIntent().getData());
		assertEquals(fragments, controller.get().getSupportFragmentManager().getFragments().size());
		assertEquals(0, LocationTracker.getInstance().trackingMode);

		// A path on the app's web host that this version does not know asks for an update.
		open("https://summitapps.example/tickets/transfer");
		// The newest dialog must show an Update button.
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Update", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertTrue(alert.isShowing());
	}

	/** Opens the link as the system does: a new intent for the running activity, handled when it resumes. */
	private void open(String link) throws Exception {
		// ACTION_VIEW with the BROWSABLE category is the intent a browser sends for a link. The
		// next check confirms that the manifest routes it to TabViewController.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(TabViewController.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		controller.newIntent(view);
		controller.pause().resume();
		idle();
	}

	/** The published dynamic shortcuts, by id, once one is the given one (they are published off the main thread). */
	private String shortcuts(String first) throws Exception {
		// Polls up to 100 times, 20 ms apart (about 2 s), because the shortcuts are published off
		// the main thread. The list is sorted so its order does not depend on publishing order.
		for (int i = 0; i < 100; i++) {
			List<ShortcutInfoCompat> shown = ShortcutManagerCompat.getDynamicShortcuts(app);
			List<String> all = new ArrayList<>();
			for (ShortcutInfoCompat shortcut : shown) {
				all.add(shortcut.getId() + " " + shortcut.getShortLabel() + " " + shortcut.getIntent().getData());
			}
			Collections.sort(all);
			// A substring test on the joined list, so "id4" matches as soon as any entry contains
			// it.
			if (all.toString().contains(first)) {
				return all.toString();
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no shortcut " + first);
	}

	private static void idle() {
		// Unlike the idle() of TrackingTest, this advances the looper clock by 2 s, so delayed
		// tasks posted on resume also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
