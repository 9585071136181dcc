package com.welriria.apis;

/** Holds a 3D map controller for PendingAction's view update. */
public final class SceneHolder {
	public MapSceneController scene;

	public SceneHolder(MapSceneController scene) {
		this.scene = scene;
	}
}
