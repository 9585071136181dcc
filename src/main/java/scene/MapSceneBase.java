package scene;

import com.google.ar.sceneform.Node;

import math.Vector3;

/**
 * A node of the 3D map's scene. lastScene is the map controller made last; cachedView is a view
 * kept for it, dropped when another controller is made.
 */
public class MapSceneBase extends Node {
	public static MapSceneBase lastScene;
	public static Object cachedView;
	public final Vector3 position = new Vector3();

	public void setPosition(Vector3 newPosition) {
		position.set(newPosition.x, newPosition.y, newPosition.z);
		setLocalPosition(newPosition);
	}
}
