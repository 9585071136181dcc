/*
 * Stand-in for Filament's lights (stubs/android; Filament, a renderer, is not served here): the
 * members the app calls. A built light keeps its settings.
 */
package com.google.android.filament;

import java.util.HashMap;

public class LightManager {
	public enum Type { SUN, DIRECTIONAL, POINT, SPOT }

	/** The lights built so far, by entity. */
	public static final HashMap<Integer, Builder> lights = new HashMap<Integer, Builder>();

	public static class Builder {
		public final Type type;
		public float intensity;
		public final float[] direction = { 0, 0, -1 };
		public boolean castShadows;

		public Builder(Type type) {
			this.type = type;
		}

		public Builder intensity(float intensity) {
			this.intensity = intensity;
			return this;
		}

		public Builder direction(float x, float y, float z) {
			direction[0] = x;
			direction[1] = y;
			direction[2] = z;
			return this;
		}

		public Builder castShadows(boolean enable) {
			castShadows = enable;
			return this;
		}

		public void build(Engine engine, int entity) {
			lights.put(entity, this);
		}
	}
}
