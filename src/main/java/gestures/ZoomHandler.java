package gestures;

import com.google.ar.sceneform.math.Vector3;
import com.welriria.apis.MapSceneController;

import layers.MapLayer;

/** Sizes the map with a pinch: each step scales it by sensitivity times the change of the finger gap over the screen width, between a quarter and four times. */
public class ZoomHandler extends MapHandler {
	public float sensitivity = 1;

	public ZoomHandler(MapSceneController scene, MapLayer layer) {
		super(scene, layer);
	}

	@Override protected void apply(MapLayer layer) {
		float factor = 1 + sensitivity * layer.gapDelta / layer.source.metrics.widthPixels;
		float size = Math.max(0.25f, Math.min(4f, scene.getLocalScale().x * factor));
		scene.setLocalScale(new Vector3(size, size, size));
	}
}
