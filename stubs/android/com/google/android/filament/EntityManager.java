/*
 * Stand-in for Filament's entities (stubs/android; Filament, a renderer, is not served here): each
 * create gives a new id.
 */
package com.google.android.filament;

public class EntityManager {
	private static final EntityManager INSTANCE = new EntityManager();
	private int next = 1;

	public static EntityManager get() {
		return INSTANCE;
	}

	public synchronized int create() {
		return next++;
	}
}
