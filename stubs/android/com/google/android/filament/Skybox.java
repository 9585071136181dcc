/*
 * Stand-in for Filament's skybox (stubs/android; Filament, a renderer, is not served here).
 */
package com.google.android.filament;

public class Skybox {
}
