/*
 * Stand-in for Filament's colour grading (stubs/android; Filament, a renderer, is not served here).
 */
package com.google.android.filament;

public class ColorGrading {
	public enum ToneMapping { LINEAR, ACES_LEGACY, ACES, FILMIC, DISPLAY_RANGE }

	public final float contrast;
	public final ToneMapping toneMapping;

	private ColorGrading(Builder builder) {
		contrast = builder.contrast;
		toneMapping = builder.toneMapping;
	}

	public static class Builder {
		private float contrast = 1;
		private ToneMapping toneMapping = ToneMapping.ACES_LEGACY;

		public Builder contrast(float contrast) {
			this.contrast = contrast;
			return this;
		}

		public Builder toneMapping(ToneMapping toneMapping) {
			this.toneMapping = toneMapping;
			return this;
		}

		/**
		 * This stub ignores the engine and only copies the builder's values, while Filament builds
		 * the grading inside the given engine.
		 */
		public ColorGrading build(Engine engine) {
			return new ColorGrading(this);
		}
	}
}
