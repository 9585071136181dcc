/*
 * Stand-in for Filament's image-based light (stubs/android; Filament, a renderer, is not served here).
 */
package com.google.android.filament;

public class IndirectLight {
}
