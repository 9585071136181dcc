/*
 * Stand-in for Sceneform's frame time (stubs/android; Sceneform, a renderer, is not served here).
 */
package com.google.ar.sceneform;

public class FrameTime {
	private final long deltaNanos;

	public FrameTime(long deltaNanos) {
		this.deltaNanos = deltaNanos;
	}

	public float getDeltaSeconds() {
		return deltaNanos / 1e9f;
	}
}
