/*
 * Stand-in for Sceneform's renderer (stubs/android; Sceneform, a renderer, is not served here): the
 * members the app calls. It keeps the Filament scene and view it would draw; its view shows only the
 * clear colour.
 */
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.SceneView;

public class Renderer {
	private final SceneView view;
	private final com.google.android.filament.Scene filamentScene = new com.google.android.filament.Scene();
	private final com.google.android.filament.View filamentView = new com.google.android.filament.View();

	public Renderer(SceneView view) {
		this.view = view;
	}

	public void setClearColor(Color color) {
		view.setBackgroundColor(color.toArgb());
	}

	public com.google.android.filament.Scene getFilamentScene() {
		return filamentScene;
	}

	public com.google.android.filament.View getFilamentView() {
		return filamentView;
	}
}
