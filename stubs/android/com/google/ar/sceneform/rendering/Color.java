/*
 * Stand-in for Sceneform's colour (stubs/android; Sceneform, a renderer, is not served here).
 */
package com.google.ar.sceneform.rendering;

public class Color {
	public float r, g, b, a;

	public Color(int argb) {
		a = (argb >>> 24) / 255f;
		r = ((argb >> 16) & 0xFF) / 255f;
		g = ((argb >> 8) & 0xFF) / 255f;
		b = (argb & 0xFF) / 255f;
	}

	public int toArgb() {
		return Math.round(a * 255) << 24 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
	}
}
