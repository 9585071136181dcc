/*
 * Stand-in for Sceneform's touch hit (stubs/android; Sceneform, a renderer, is not served here): the
 * node under a touch, or null.
 */
package com.google.ar.sceneform;

public class HitTestResult {
	private final Node node;

	public HitTestResult(Node node) {
		this.node = node;
	}

	public Node getNode() {
		return node;
	}
}
