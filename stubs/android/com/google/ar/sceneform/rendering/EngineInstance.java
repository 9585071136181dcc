/*
 * Stand-in for Sceneform's shared engine (stubs/android; Sceneform, a renderer, is not served here).
 */
package com.google.ar.sceneform.rendering;

import com.google.android.filament.Engine;

public class EngineInstance {
	private static final EngineInstance INSTANCE = new EngineInstance();
	private final Engine engine = new Engine();

	public static EngineInstance getEngine() {
		return INSTANCE;
	}

	public Engine getFilamentEngine() {
		return engine;
	}
}
