/*
 * Stand-in for Filament's view (stubs/android; Filament, a renderer, is not served here).
 */
package com.google.android.filament;

public class View {
	private ColorGrading colorGrading;

	public void setColorGrading(ColorGrading colorGrading) {
		this.colorGrading = colorGrading;
	}

	public ColorGrading getColorGrading() {
		return colorGrading;
	}
}
