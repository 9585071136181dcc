package gestures;

import com.welriria.apis.MapSceneController;

import layers.MapLayer;

/** Moves the map with a drag that starts on it, a hundredth of a unit a pixel. */
public class PanHandler extends MapHandler {
	public PanHandler(MapSceneController scene, MapLayer layer) {
		super(scene, layer);
	}

	@Override protected boolean accepts(MapLayer layer) {
		return layer.target == scene;
	}

	@Override protected void apply(MapLayer layer) {
		scene.offsetX += layer.deltaX * 0.01f;
		scene.offsetY -= layer.deltaY * 0.01f;
		MapSceneController.updateView(scene);
	}
}
