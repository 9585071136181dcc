/*
 * Stand-in for Sceneform's 3D view (stubs/android; Sceneform, a renderer, is not served here): the
 * members the app calls. It keeps a scene and a renderer, runs the scene's frames while resumed and
 * hands it the touches; it draws only its renderer's clear colour. Frames come every 16 ms from the
 * view's handler, so a paused main looper stops between them.
 */
package com.google.ar.sceneform;

import android.content.Context;
import android.util.AttributeSet;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.rendering.Renderer;

public class SceneView extends View implements Runnable {
	private final Scene scene = new Scene(this);
	private final Renderer renderer = new Renderer(this);
	private boolean resumed;
	private long lastFrame;

	public SceneView(Context context) {
		super(context);
	}

	public SceneView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Scene getScene() {
		return scene;
	}

	public Renderer getRenderer() {
		return renderer;
	}

	public void resume() throws CameraNotAvailableException {
		if (!resumed) {
			resumed = true;
			lastFrame = 0;
			postDelayed(this, 16);
		}
	}

	public void pause() {
		resumed = false;
		removeCallbacks(this);
	}

	public void destroy() {
		pause();
	}

	@Override public void run() {
		if (!resumed)
			return;
		long frameTimeNanos = SystemClock.uptimeNanos();
		scene.onFrame(new FrameTime(lastFrame == 0 ? 0 : frameTimeNanos - lastFrame));
		lastFrame = frameTimeNanos;
		postDelayed(this, 16);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		return scene.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
