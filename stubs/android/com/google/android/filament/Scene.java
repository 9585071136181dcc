/*
 * Stand-in for Filament's scene (stubs/android; Filament, a renderer, is not served here): the
 * entities and lighting it would draw.
 */
package com.google.android.filament;

import java.util.ArrayList;

public class Scene {
	public final ArrayList<Integer> entities = new ArrayList<Integer>();
	private IndirectLight indirectLight;
	private Skybox skybox;

	public void addEntity(int entity) {
		entities.add(entity);
	}

	public void setIndirectLight(IndirectLight light) {
		indirectLight = light;
	}

	public IndirectLight getIndirectLight() {
		return indirectLight;
	}

	public void setSkybox(Skybox skybox) {
		this.skybox = skybox;
	}

	public Skybox getSkybox() {
		return skybox;
	}
}
