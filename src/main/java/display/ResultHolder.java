package display;

import scene.MapSceneBase;

/** The 3D map's selection mark: a node that hangs under the map controller that is active. */
public class ResultHolder {
	public final MapSceneBase scene = new MapSceneBase();
}
