/*
 * Stand-in for Sceneform's scene (stubs/android; Sceneform, a renderer, is not served here): the
 * members the app calls. It holds the camera and the top nodes, calls its update listeners on each
 * frame of its view, and hands the view's touches to its touch listener with the top node that has
 * a model as the node hit (nothing is drawn, so a model is taken to fill the view).
 */
package com.google.ar.sceneform;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class Scene {
	public interface OnTouchListener {
		boolean onSceneTouched(HitTestResult hitTestResult, MotionEvent motionEvent);
	}

	public interface OnUpdateListener {
		void onUpdate(FrameTime frameTime);
	}

	private final SceneView view;
	private final Camera camera;
	private final ArrayList<Node> children = new ArrayList<Node>();
	private final ArrayList<OnUpdateListener> updateListeners = new ArrayList<OnUpdateListener>();
	private OnTouchListener touchListener;

	Scene(SceneView view) {
		this.view = view;
		this.camera = new Camera(this);
	}

	public SceneView getView() {
		return view;
	}

	public Camera getCamera() {
		return camera;
	}

	public void addChild(Node child) {
		child.setParent(null);
		child.setSceneRoot(this);
		children.add(child);
	}

	public void removeChild(Node child) {
		children.remove(child);
	}

	public List<Node> getChildren() {
		return children;
	}

	public void addOnUpdateListener(OnUpdateListener listener) {
		if (!updateListeners.contains(listener))
			updateListeners.add(listener);
	}

	public void removeOnUpdateListener(OnUpdateListener listener) {
		updateListeners.remove(listener);
	}

	public void setOnTouchListener(OnTouchListener listener) {
		touchListener = listener;
	}

	boolean onTouchEvent(MotionEvent event) {
		Node hit = null;
		for (Node node : children) {
			if (node.getRenderable() != null) {
				hit = node;
				break;
			}
		}
		return touchListener != null && touchListener.onSceneTouched(new HitTestResult(hit), event);
	}

	void onFrame(FrameTime frameTime) {
		for (OnUpdateListener listener : new ArrayList<OnUpdateListener>(updateListeners))
			listener.onUpdate(frameTime);
	}
}
