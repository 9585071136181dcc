/*
 * Stand-in for Filament's engine (stubs/android; Filament, a renderer, is not served here).
 */
package com.google.android.filament;

public class Engine {
	public Engine() {
	}
}
