package gestures;

import com.welriria.apis.MapSceneController;

import layers.MapLayer;

/**
 * Turns the map with a twist: steps under threshold degrees are ignored, the turn is sensitivity
 * times the twist, at most maxVelocity degrees a step, eased by damping (the share of the last step
 * kept).
 */
public class RotateHandler extends MapHandler {
	public float sensitivity = 1, maxVelocity = 10, damping, threshold;
	private float velocity;

	public RotateHandler(MapSceneController scene, MapLayer layer) {
		super(scene, layer);
	}

	@Override public void gestureStarted(MapLayer layer) {
		super.gestureStarted(layer);
		velocity = 0;
	}

	@Override protected void apply(MapLayer layer) {
		if (Math.abs(layer.deltaDegrees) < threshold)
			return;
		float step = Math.max(-maxVelocity, Math.min(maxVelocity, layer.deltaDegrees * sensitivity));
		velocity = velocity * damping + step * (1 - damping);
		scene.longitude += velocity;
		MapSceneController.updateView(scene);
	}
}
