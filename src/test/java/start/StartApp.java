package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The start command's runner (start.sh), not a test: launches the manifest's launcher activity
 * under Robolectric with the stand-in server running, performs the steps in the system property
 * start.steps (one a line: "tap:TEXT" or "tap:ID", "type:FIELD=TEXT" or "type:TEXT", "back"), and after the
 * launch and each step prints the texts on screen and saves a PNG of the screen to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	private final Deque<Activity> activities = new ArrayDeque<>();
	private Toast lastToast;

	@Test
	public void start() throws Exception {
		// The app's clock reads the wall clock, as on a device (its dates and System.currentTimeMillis agree).
		android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
		StubServer.start();
		try {
			// The system starts the manifest's providers with the process (Robolectric does not).
			Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);
			Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			if (launch == null) {
				throw new AssertionError("The manifest names no launcher activity");
			}
			launch(launch);
			show(0, "launch");
			int number = 0;
			for (String step : System.getProperty("start.steps", "").split("\n")) {
				if (!step.isBlank()) {
					perform(step.strip());
					show(++number, step.strip());
				}
			}
		} finally {
			StubServer.stop();
		}
	}

	private void launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		activities.push(Robolectric.buildActivity(type, intent).setup().get());
		settle();
	}

	private void perform(String step) throws Exception {
		if (step.equals("back")) {
			View top = windows().get(windows().size() - 1);
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (step.startsWith("tap:")) {
			String text = step.substring(4);
			View view = find(v -> text.equalsIgnoreCase(label(v)));
			if (view == null) {
				view = find(v -> label(v).toLowerCase().contains(text.toLowerCase()));
			}
			if (view == null) {
				view = scrolledTo(text);
			}
			if (view == null) {
				// a view that shows no text, such as a list's image, by its id
				view = find(v -> text.equals(idName(v)));
			}
			tap(view, step);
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
		} else {
			throw new AssertionError("Unknown step " + step + " (tap:TEXT, type:FIELD=TEXT, type:TEXT, back)");
		}
		settle();
		Intent started;
		while ((started = shadowOf(activities.peek()).getNextStartedActivity()) != null) {
			if (started.getComponent() != null && started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				launch(started);
			} else {
				System.out.println("(opens outside the app: " + started + ")");
			}
		}
		while (activities.size() > 1 && activities.peek().isFinishing()) {
			activities.pop();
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

	/** Taps the view, or its nearest clickable ancestor or list row. */
	private static void tap(View view, String step) {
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
		throw new AssertionError("Nothing to tap for " + step);
	}

	/** Runs the main looper, 250 ms of app time a round, until it and the stand-in server are quiet. */
	private static void settle() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int quiet = 0, round = 0; quiet < 3 && round < 60; round++) {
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

	private static String idName(View view) {
		try {
			return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		} catch (android.content.res.Resources.NotFoundException e) {
			return "";
		}
	}

	private static String fieldName(EditText edit) {
		if (edit.getHint() != null) {
			return edit.getHint().toString();
		}
		return edit.getId() == View.NO_ID ? "" : edit.getResources().getResourceEntryName(edit.getId());
	}

	/** Prints the texts on screen and saves target/start/NN.png. */
	private void show(int number, String step) throws Exception {
		System.out.println("== " + number + " " + step + " (" + activities.peek().getClass().getSimpleName() + ")");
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

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			System.out.println("  [" + (edit.length() > 0 ? edit.getText() : fieldName(edit)) + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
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
