package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.location.Geofence;
import com.pushwoosh.notification.PushMessage;

import app.core.GeofenceManager;
import app.core.PushManager;
import server.StubServer;

/**
 * The start command's runner (start.sh), not a test: launches the manifest's launcher activity
 * under Robolectric with the stand-in server running, performs the steps in the system property
 * start.steps (one a line, as start.sh lists them), plays the system's part after each (starts and
 * stops the services and activities that the app starts and stops), and after the launch and each
 * step prints the texts on screen and saves a PNG of the screen to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** What the system did since the last screen (services, outside activities), printed with it. */
	private final List<String> notes = new ArrayList<>();
	private Set<String> notifications = new LinkedHashSet<>();
	private ShadowActivity.PermissionsRequest asked;
	private int startId;
	private Toast lastToast;

	/** The stand-in server runs before Robolectric creates the application: the launch's own requests reach it. */
	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Test
	public void start() throws Exception {
		// The app's clock reads the wall clock, as on a device (its dates and System.currentTimeMillis agree).
		android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
		try {
			// The system starts the manifest's providers with the process (Robolectric does not).
			Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
			Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			if (launch == null) {
				throw new AssertionError("The manifest names no launcher activity");
			}
			open(launch);
			system();
			show(0, "launch");
			int number = 0;
			for (String step : System.getProperty("start.steps", "").split("\n")) {
				if (!step.isBlank()) {
					perform(step.strip());
					system();
					show(++number, step.strip());
				}
			}
		} finally {
			StubServer.stop();
		}
	}

	/** Opens an activity as the system does: a running single-top or single-task one gets the intent, else a new one starts. */
	private void open(Intent intent) throws Exception {
		ComponentName name = intent.getComponent();
		ResolveInfo resolved = name == null ? RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) : null;
		if (resolved != null) {
			name = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
		}
		if (name == null || !name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			notes.add((name == null ? "no app opens " : "opens outside the app: ") + intent);
			return;
		}
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0);
		for (ActivityController<? extends Activity> running : activities) {
			if (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE && running.get().getClass().getName().equals(name.getClassName())) {
				while (activities.peek() != running) {
					activities.pop().pause().stop().destroy();
				}
				running.pause().newIntent(intent).resume();
				settle();
				return;
			}
		}
		Class<? extends Activity> type = Class.forName(name.getClassName()).asSubclass(Activity.class);
		activities.push(Robolectric.buildActivity(type, intent).setup());
		settle();
	}

	private void perform(String step) throws Exception {
		Activity top = activities.peek().get();
		String value = step.substring(step.indexOf(':') + 1);
		if (step.equals("back")) {
			View window = windows().get(windows().size() - 1);
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (step.startsWith("tap:")) {
			tap(labelled(value), step);
		} else if (step.startsWith("toggle:")) {
			View box = null;
			for (View row = labelled(value); box == null && row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
				box = find(row, v -> v instanceof CompoundButton);
			}
			tap(box, step);
		} else if (step.startsWith("type:")) {
			int eq = step.indexOf('=');
			String field = eq < 0 ? null : step.substring(5, eq);
			EditText edit = (EditText) find(v -> v instanceof EditText && (field == null ? v.isFocused() : field.equalsIgnoreCase(fieldName((EditText) v))));
			if (edit == null && field == null) {
				edit = (EditText) find(v -> v instanceof EditText);
			}
			if (edit == null) {
				throw new AssertionError("No field for " + step);
			}
			edit.requestFocus();
			edit.setText(step.substring(eq < 0 ? 5 : eq + 1));
		} else if (step.startsWith("grant:")) {
			// The user grants the permission; a request the app made for it is answered.
			String permission = value.contains(".") ? value : "android.permission." + value;
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
			ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
			if (request != null && request == asked && Arrays.asList(request.requestedPermissions).contains(permission)) {
				int[] results = new int[request.requestedPermissions.length];
				for (int i = 0; i < results.length; i++) {
					results[i] = top.checkSelfPermission(request.requestedPermissions[i]);
				}
				asked = null;
				top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
		} else if (step.startsWith("gps:")) {
			feed(value);
		} else if (step.startsWith("link:") || step.startsWith("mail:")) {
			open(new Intent(Intent.ACTION_VIEW, Uri.parse(step.startsWith("link:") ? value : mailedLink(value))).addCategory(Intent.CATEGORY_BROWSABLE));
		} else if (step.startsWith("push:")) {
			// As the push SDK hands a received message to the app's extension.
			String[] parts = value.split("\\|", 3);
			new PushManager.RTNotificationServiceExtension().onMessageReceived(
					new PushMessage(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : null));
		} else if (step.startsWith("notification:")) {
			tapNotification(value);
		} else if (step.startsWith("geofence:")) {
			geofence(value.substring(0, value.indexOf(':')), value.substring(value.indexOf(':') + 1));
		} else {
			throw new AssertionError("Unknown step " + step + " (see start.sh)");
		}
	}

	/** The system's part after a step: runs the app until quiet, creating and starting each service it started, destroying each it stopped, and opening each activity it started. */
	private void system() throws Exception {
		Intent intent;
		for (int round = 0, done = 0; done == 0 && round < 20; round++) {
			settle();
			done = 1;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				done = 0;
				String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> service = services.get(name);
				if (service == null) {
					service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
					services.put(name, service);
					notes.add("service created: " + name);
				}
				service.withIntent(intent).startCommand(0, ++startId);
			}
			List<String> stopped = new ArrayList<>();
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
				stopped.add(intent.getComponent().getClassName());
			}
			for (Map.Entry<String, ServiceController<? extends Service>> service : services.entrySet()) {
				if (shadowOf(service.getValue().get()).isStoppedBySelf()) {
					stopped.add(service.getKey());
				}
			}
			for (String name : stopped) {
				if (services.containsKey(name)) {
					done = 0;
					ServiceController<? extends Service> service = services.remove(name).destroy();
					// The system takes a destroyed service's foreground notification away.
					if (shadowOf(service.get()).isLastForegroundNotificationAttached()) {
						RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancel(shadowOf(service.get()).getLastForegroundNotificationId());
					}
					notes.add("service destroyed: " + name);
				}
			}
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				done = 0;
				// The system's permission dialog is "asks for permission" on the screen, answered by a grant step.
				if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
					open(intent);
				}
			}
			while (activities.size() > 1 && activities.peek().get().isFinishing()) {
				activities.pop();
			}
		}
		// A running service's foreground notification stays: the app cannot cancel it.
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		for (ServiceController<? extends Service> service : services.values()) {
			if (shadowOf(service.get()).isLastForegroundNotificationAttached() && !shadowOf(service.get()).isForegroundStopped()
					&& Arrays.stream(manager.getActiveNotifications()).noneMatch(n -> n.getId() == shadowOf(service.get()).getLastForegroundNotificationId())) {
				manager.notify(shadowOf(service.get()).getLastForegroundNotificationId(), shadowOf(service.get()).getLastForegroundNotification());
			}
		}
	}

	/** The link of the newest message the stand-in's sign-in service mailed to that address (its log), as the user opens it. */
	private static String mailedLink(String address) {
		String link = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAuth")) {
			if (item.msg.startsWith("action code for " + address + ": ")) {
				link = "https://summitapps.example/auth?" + item.msg.substring(item.msg.indexOf("mode="));
			}
		}
		if (link == null) {
			throw new AssertionError("No mail to " + address);
		}
		return link;
	}

	/** The device's GPS fixes: "N,S:LAT,LON,ALT>LAT,LON,ALT[>...]", N fixes a leg from each point to the next, S seconds apart. */
	private void feed(String value) {
		String[] head = value.substring(0, value.indexOf(':')).split(","), points = value.substring(value.indexOf(':') + 1).split(">");
		int count = Integer.parseInt(head[0].trim());
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		for (int leg = 1; leg < points.length; leg++) {
			double[] from = coordinates(points[leg - 1]), to = coordinates(points[leg]);
			for (int i = leg == 1 ? 0 : 1; i < count; i++) {
				double f = count == 1 ? 1 : i / (double) (count - 1);
				Location fix = new Location(LocationManager.GPS_PROVIDER);
				fix.setLatitude(from[0] + (to[0] - from[0]) * f);
				fix.setLongitude(from[1] + (to[1] - from[1]) * f);
				fix.setAltitude(from[2] + (to[2] - from[2]) * f);
				fix.setAccuracy(5);
				fix.setVerticalAccuracyMeters(5);
				fix.setTime(ShadowSystem.currentTimeMillis());
				fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				shadowOf(manager).simulateLocation(fix);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(head[1].trim()) * 1000)));
			}
		}
	}

	private static double[] coordinates(String point) {
		String[] parts = point.split(",");
		return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), parts.length > 2 ? Double.parseDouble(parts[2].trim()) : 0};
	}

	/** Taps the action button titled text of a posted notification, else the notification that shows text. */
	private void tapNotification(String text) throws Exception {
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			for (Notification.Action action : posted.getNotification().actions == null ? new Notification.Action[0] : posted.getNotification().actions) {
				if (text.equalsIgnoreCase(String.valueOf(action.title))) {
					action.actionIntent.send();
					return;
				}
			}
		}
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			if (describe(posted.getNotification()).toLowerCase().contains(text.toLowerCase())) {
				posted.getNotification().contentIntent.send();
				if ((posted.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
					manager.cancel(posted.getTag(), posted.getId());
				}
				return;
			}
		}
		throw new AssertionError("No notification shows " + text);
	}

	/** A geofence transition ("enter", "exit" or "dwell") of one of the app's regions, sent as Play services sends it. */
	private static void geofence(String transition, String region) throws Exception {
		GeofenceManager manager = GeofenceManager.getInstance();
		ArrayList<byte[]> regions = new ArrayList<>();
		for (Geofence fence : manager.geofenceRequest.getGeofences()) {
			if (fence.getRequestId().equalsIgnoreCase(region)) {
				Parcel parcel = Parcel.obtain();
				((Parcelable) fence).writeToParcel(parcel, 0);
				regions.add(parcel.marshall());
				parcel.recycle();
			}
		}
		if (regions.isEmpty()) {
			throw new AssertionError("No region " + region + " among the app's " + manager.geofenceRequest.getGeofences());
		}
		int kind = Arrays.asList("enter", "exit", "", "dwell").indexOf(transition.toLowerCase()) + 1;
		manager.geofencePendingIntent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
				.putExtra("com.google.android.location.intent.extra.transition", kind)
				.putExtra("com.google.android.location.intent.extra.geofence_list", regions));
	}

	/** The view showing text in the top window (the same text first, then one that holds it, then a list row out of sight). */
	private static View labelled(String text) throws ReflectiveOperationException {
		// a button before a title of the same text (a dialog's "Sign Out")
		View view = find(v -> v.isClickable() && text.equalsIgnoreCase(label(v)));
		if (view == null) {
			view = find(v -> text.equalsIgnoreCase(label(v)));
		}
		if (view == null) {
			view = find(v -> label(v).toLowerCase().contains(text.toLowerCase()));
		}
		if (view == null) {
			view = scrolledTo(text);
		}
		// a view that shows no text, such as a list's image, by its id
		return view == null ? find(v -> text.equals(idName(v))) : view;
	}

	private static String idName(View view) {
		try {
			return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		} catch (android.content.res.Resources.NotFoundException e) {
			return "";
		}
	}

	/** A row showing text in the top window's list that lies out of sight: the list is scrolled to each row until one shows it. */
	private static View scrolledTo(String text) throws ReflectiveOperationException {
		AbsListView list = (AbsListView) find(v -> v instanceof AbsListView);
		for (int position = 0; list != null && list.getAdapter() != null && position < list.getAdapter().getCount(); position++) {
			list.setSelection(position);
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			View found = find(list, v -> text.equalsIgnoreCase(label(v)));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Taps where a finger would: a touch down and up at the view's centre, dispatched through its
	 * window, when a clickable view other than a list lies on top there; else the view, its nearest
	 * clickable ancestor or its list row.
	 */
	private static void tap(View view, String step) {
		if (view != null) {
			// A view that its list or the screen cuts is scrolled into view first, as a user would.
			Rect shown = new Rect();
			if (!view.getGlobalVisibleRect(shown) || shown.width() < view.getWidth() || shown.height() < view.getHeight()) {
				view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				shown.setEmpty();
				view.getGlobalVisibleRect(shown);
			}
			float x = shown.exactCenterX(), y = shown.exactCenterY();
			View target = shown.isEmpty() ? null : clickableAt(view.getRootView(), x, y);
			if (target != null && !(target instanceof AdapterView)) {
				long now = SystemClock.uptimeMillis();
				if (view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))) {
					view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
					return;
				}
			}
		}
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable() || v.hasOnClickListeners()) {
				v.performClick();
				return;
			}
		}
		if (view == null) {
			throw new AssertionError("Nothing to tap for " + step);
		}
		// a finger on a view that takes no taps: nothing happens
		System.out.println("  (nothing there takes the tap: " + step + ")");
	}

	/** The top clickable view (or list) under the point x, y of view's own coordinates. */
	private static View clickableAt(View view, float x, float y) {
		if (!view.isShown() || x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) {
			return null;
		}
		for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
			View child = ((ViewGroup) view).getChildAt(i);
			View found = clickableAt(child, x + view.getScrollX() - child.getLeft() - child.getTranslationX(),
					y + view.getScrollY() - child.getTop() - child.getTranslationY());
			if (found != null) {
				return found;
			}
		}
		return view.isClickable() || view instanceof AdapterView ? view : null;
	}

	/** Runs the main looper, 250 ms of app time a round, until it and the stand-in server are quiet (work the app delays by a second runs too). */
	private static void settle() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int quiet = 0, round = 0; quiet < 5 && round < 60; round++) {
			boolean idle = main.isIdle() && !StubServer.busy();
			main.idleFor(Duration.ofMillis(250));
			Thread.sleep(50);
			quiet = idle ? quiet + 1 : 0;
		}
	}

	/** The root views of the open windows, bottom first (activity, then dialogs and pop-ups). */
	@SuppressWarnings("unchecked")
	private static List<View> windows() throws ReflectiveOperationException {
		Class<?> global = Class.forName("android.view.WindowManagerGlobal");
		Field views = global.getDeclaredField("mViews");
		views.setAccessible(true);
		List<View> shown = new ArrayList<>();
		for (View root : (List<View>) views.get(global.getMethod("getInstance").invoke(null))) {
			if (root.isShown()) {
				shown.add(root);
			}
		}
		// Stacked as the window manager does: a dialog shown before its activity's window still lies above it.
		shown.sort(java.util.Comparator.comparingInt(root -> root.getLayoutParams() instanceof WindowManager.LayoutParams
				? ((WindowManager.LayoutParams) root.getLayoutParams()).type : 0));
		return shown;
	}

	/** The first shown view that matches, searching the top window first. */
	private static View find(Predicate<View> match) throws ReflectiveOperationException {
		List<View> roots = windows();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View found = find(roots.get(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(View view, Predicate<View> match) {
		if (!view.isShown()) {
			return null;
		}
		if (match.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = covered(group, i) ? null : find(group.getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Whether a later sibling lies over the whole of the group's child i and paints all of it. */
	private static boolean covered(ViewGroup group, int i) {
		View child = group.getChildAt(i);
		for (int j = i + 1; j < group.getChildCount(); j++) {
			View over = group.getChildAt(j);
			if (over.getLeft() <= child.getLeft() && over.getTop() <= child.getTop() && over.getRight() >= child.getRight()
					&& over.getBottom() >= child.getBottom() && paintsAll(over)) {
				return true;
			}
		}
		return false;
	}

	private static boolean paintsAll(View view) {
		if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
			return false;
		}
		if (view.isOpaque()) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child.getLeft() <= 0 && child.getTop() <= 0 && child.getRight() >= view.getWidth()
						&& child.getBottom() >= view.getHeight() && paintsAll(child)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String label(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			return ((TextView) view).getText().toString().trim();
		}
		return view.getContentDescription() == null ? "" : view.getContentDescription().toString().trim();
	}

	private static String fieldName(EditText edit) {
		if (edit.getHint() != null) {
			return edit.getHint().toString();
		}
		return idName(edit);
	}

	/** Prints the texts on screen and saves target/start/NN.png. */
	private void show(int number, String step) throws Exception {
		System.out.println("== " + number + " " + step + " (" + activities.peek().get().getClass().getSimpleName() + ")");
		for (String note : notes) {
			System.out.println("  (" + note + ")");
		}
		notes.clear();
		Set<String> posted = new LinkedHashSet<>();
		for (StatusBarNotification shown : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
			posted.add(describe(shown.getNotification()));
		}
		for (String note : posted) {
			if (!notifications.contains(note)) {
				System.out.println("  (notification: " + note + ")");
			}
		}
		for (String note : notifications) {
			if (!posted.contains(note)) {
				System.out.println("  (notification gone: " + note + ")");
			}
		}
		notifications = posted;
		ShadowActivity.PermissionsRequest request = shadowOf(activities.peek().get()).getLastRequestedPermission();
		if (request != null && request != asked && activities.peek().get().checkSelfPermission(request.requestedPermissions[0]) != 0) {
			asked = request;
			System.out.println("  (asks for permission: " + String.join(", ", request.requestedPermissions) + ")");
		}
		DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		List<View> roots = windows();
		for (int i = 0; i < roots.size(); i++) {
			View root = roots.get(i);
			if (i > 0) {
				System.out.println("  -- window");
				if (root.getLayoutParams() instanceof WindowManager.LayoutParams
						&& (((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
					canvas.drawColor(Color.argb(128, 0, 0, 0));
				}
			}
			endAnimations(root);
			printTexts(root);
			int[] at = new int[2];
			root.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
		}
		if (ShadowToast.getLatestToast() != lastToast) {
			lastToast = ShadowToast.getLatestToast();
			System.out.println("  (toast: " + ShadowToast.getTextOfLatestToast() + ")");
		}
		File file = new File("target/start", String.format("%02d.png", number));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  (screen: " + file + ")");
	}

	/** A notification's title and text, and its action buttons. */
	private static String describe(Notification notification) {
		String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
		for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
			text += " [" + action.title + "]";
		}
		return text;
	}

	/**
	 * Takes the step a device's frame takes when the animation of a removed view ends: Robolectric
	 * runs a view's animation on its own and clears it at its end, but its parent never lets the
	 * view go, and draws it on every later screen (a spinner that went while it faded in).
	 */
	private static void endAnimations(View view) throws ReflectiveOperationException {
		if (view instanceof ViewGroup) {
			Field disappearing = ViewGroup.class.getDeclaredField("mDisappearingChildren");
			disappearing.setAccessible(true);
			Method finish = ViewGroup.class.getDeclaredMethod("finishAnimatingView", View.class, Animation.class);
			finish.setAccessible(true);
			List<?> gone = (List<?>) disappearing.get(view);
			for (Object child : gone == null ? List.of() : new ArrayList<>(gone)) {
				if (((View) child).getAnimation() == null) {
					finish.invoke(view, child, null);
				}
			}
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				endAnimations(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof WebView) {
			System.out.println("  (web page: " + ((WebView) view).getUrl() + ")");
		} else if (view instanceof EditText) {
			EditText edit = (EditText) view;
			System.out.println("  [" + (edit.length() > 0 ? edit.getText() : fieldName(edit)) + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0 || view instanceof CompoundButton) {
			String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") : "";
			System.out.println("  " + mark + ((TextView) view).getText().toString().replace("\n", " / "));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (!covered((ViewGroup) view, i)) {
					printTexts(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
