package com.welriria.apis;

import android.view.View;

import com.google.ar.sceneform.math.Vector3;

/**
 * Keeps the 3D map's camera far enough back for the view's shape: 500 units in a view at least as
 * wide as it is tall, that times the height over the width in a taller one, so the map keeps its
 * width on screen.
 */
public final class SceneLayoutListener implements View.OnLayoutChangeListener {
	public final Track3DMapFragment fragment;

	public SceneLayoutListener(Track3DMapFragment fragment) {
		this.fragment = fragment;
	}

	@Override public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		int width = right - left, height = bottom - top;
		if (width <= 0 || (width == oldRight - oldLeft && height == oldBottom - oldTop))
			return;
		float distance = 500f * Math.max(1f, height / (float)width);
		fragment.sceneView.getScene().getCamera().setWorldPosition(new Vector3(0f, 0f, distance));
	}
}
