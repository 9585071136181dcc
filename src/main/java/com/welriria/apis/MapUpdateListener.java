package com.welriria.apis;

import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Scene;

import mapview.ViewBindings;

/** Each frame of the 3D map's scene, applies the active map controller's view. */
public final class MapUpdateListener implements Scene.OnUpdateListener {
	public final ViewBindings bindings;

	public MapUpdateListener(ViewBindings bindings) {
		this.bindings = bindings;
	}

	@Override public void onUpdate(FrameTime frameTime) {
		if (bindings.activeScene != null)
			MapSceneController.updateView((MapSceneController)bindings.activeScene);
	}
}
