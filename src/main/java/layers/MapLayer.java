package layers;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Node;

import java.util.ArrayList;

import render.LayerSource;

/**
 * One gesture of the 3D map, read from the scene's touches: DRAG (one finger), TWIST (two fingers
 * turning) or PINCH (two fingers closing or opening). A gesture starts once the fingers moved past
 * the source's slop (twist: 5 degrees); its listeners then get each step: deltaX and deltaY in
 * pixels for a drag, deltaDegrees for a twist, gapDelta in pixels for a pinch. target is the node
 * the first finger came down on, or null.
 */
public class MapLayer {
	public static final int DRAG = 0, TWIST = 1, PINCH = 2;

	public interface Listener {
		void gestureStarted(MapLayer layer);

		void gestureUpdated(MapLayer layer);

		void gestureEnded(MapLayer layer);
	}

	public final LayerSource source;
	public final int kind;
	public final ArrayList<Listener> listeners = new ArrayList<Listener>();
	public Node target;
	public boolean active;
	public float deltaX, deltaY, deltaDegrees, gapDelta;
	private boolean tracking;
	private float startX, startY, lastX, lastY, startAngle, lastAngle, startGap, lastGap;

	public MapLayer(LayerSource source, int kind) {
		this.source = source;
		this.kind = kind;
	}

	public void onTouch(HitTestResult hit, MotionEvent event) {
		int action = event.getActionMasked();
		int count = event.getPointerCount();
		if (action == MotionEvent.ACTION_DOWN)
			target = hit == null ? null : hit.getNode();
		if (kind == DRAG) {
			if (action == MotionEvent.ACTION_DOWN) {
				tracking = true;
				startX = lastX = event.getX();
				startY = lastY = event.getY();
			} else if (action == MotionEvent.ACTION_MOVE && tracking && count == 1) {
				float x = event.getX(), y = event.getY();
				if (!active && Math.hypot(x - startX, y - startY) > source.slop)
					start();
				if (active) {
					deltaX = x - lastX;
					deltaY = y - lastY;
					lastX = x;
					lastY = y;
					for (Listener l : new ArrayList<Listener>(listeners))
						l.gestureUpdated(this);
				}
			} else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				tracking = false;
				end();
			}
		} else {
			if (action == MotionEvent.ACTION_POINTER_DOWN && count == 2) {
				tracking = true;
				startAngle = lastAngle = angle(event);
				startGap = lastGap = gap(event);
			} else if (action == MotionEvent.ACTION_MOVE && tracking && count >= 2) {
				float a = angle(event), g = gap(event);
				if (!active && (kind == TWIST ? Math.abs(turn(a - startAngle)) > 5 : Math.abs(g - startGap) > source.slop))
					start();
				if (active) {
					deltaDegrees = turn(a - lastAngle);
					gapDelta = g - lastGap;
					lastAngle = a;
					lastGap = g;
					for (Listener l : new ArrayList<Listener>(listeners))
						l.gestureUpdated(this);
				}
			} else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				tracking = false;
				end();
			}
		}
	}

	private void start() {
		active = true;
		for (Listener l : new ArrayList<Listener>(listeners))
			l.gestureStarted(this);
	}

	private void end() {
		if (active) {
			active = false;
			for (Listener l : new ArrayList<Listener>(listeners))
				l.gestureEnded(this);
		}
	}

	private static float angle(MotionEvent event) {
		return (float)Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}

	private static float gap(MotionEvent event) {
		return (float)Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
	}

	/** An angle difference in (-180, 180]. */
	private static float turn(float degrees) {
		while (degrees > 180)
			degrees -= 360;
		while (degrees <= -180)
			degrees += 360;
		return degrees;
	}
}
