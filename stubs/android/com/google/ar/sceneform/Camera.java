/*
 * Stand-in for Sceneform's camera (stubs/android; Sceneform, a renderer, is not served here): a node
 * the scene looks from.
 */
package com.google.ar.sceneform;

public class Camera extends Node {
	Camera(Scene scene) {
		setSceneRoot(scene);
	}
}
