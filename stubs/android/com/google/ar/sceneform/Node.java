/*
 * Stand-in for Sceneform's scene node (stubs/android; Sceneform, a renderer, is not served here):
 * the members the app calls. A node keeps its place, turn, size, model and children; nothing is
 * drawn.
 */
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

import java.util.ArrayList;
import java.util.List;

public class Node {
	private final Vector3 localPosition = new Vector3(), localScale = new Vector3(1, 1, 1);
	private final Quaternion localRotation = new Quaternion();
	private final ArrayList<Node> children = new ArrayList<Node>();
	private Node parent;
	private Scene scene;
	private Renderable renderable;

	public Node() {
	}

	public Vector3 getLocalPosition() {
		return new Vector3(localPosition);
	}

	public void setLocalPosition(Vector3 position) {
		localPosition.set(position.x, position.y, position.z);
	}

	/** The place in the scene; a node's place adds to its parent's (turns aside). */
	public Vector3 getWorldPosition() {
		Vector3 p = getLocalPosition();
		for (Node n = parent; n != null; n = n.parent) {
			p.x += n.localPosition.x;
			p.y += n.localPosition.y;
			p.z += n.localPosition.z;
		}
		return p;
	}

	public void setWorldPosition(Vector3 position) {
		Vector3 base = parent == null ? new Vector3() : parent.getWorldPosition();
		localPosition.set(position.x - base.x, position.y - base.y, position.z - base.z);
	}

	public Quaternion getLocalRotation() {
		Quaternion q = new Quaternion();
		q.set(localRotation);
		return q;
	}

	public void setLocalRotation(Quaternion rotation) {
		localRotation.set(rotation);
	}

	public Vector3 getLocalScale() {
		return new Vector3(localScale);
	}

	public void setLocalScale(Vector3 scale) {
		localScale.set(scale.x, scale.y, scale.z);
	}

	public Renderable getRenderable() {
		return renderable;
	}

	public void setRenderable(Renderable renderable) {
		this.renderable = renderable;
	}

	public Node getParent() {
		return parent;
	}

	/** Moves the node under parent, or out of the scene with null. */
	public void setParent(Node parent) {
		if (this.parent != null)
			this.parent.children.remove(this);
		else if (scene != null && scene.getChildren().contains(this))
			scene.removeChild(this);
		this.parent = parent;
		if (parent != null) {
			parent.children.add(this);
			scene = parent.scene;
		}
	}

	public void addChild(Node child) {
		child.setParent(this);
	}

	public List<Node> getChildren() {
		return children;
	}

	public Scene getScene() {
		return scene;
	}

	void setSceneRoot(Scene scene) {
		this.scene = scene;
	}
}
