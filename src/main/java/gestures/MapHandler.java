package gestures;

import com.welriria.apis.MapSceneController;

import layers.MapLayer;

/**
 * A gesture handler of the 3D map: it follows one layer's gestures while enabled and applies each
 * step to the map controller; isActive while a gesture it took runs.
 */
public abstract class MapHandler implements MapLayer.Listener {
	public final MapSceneController scene;
	public final MapLayer layer;
	public boolean enabled = true;
	private boolean active;

	protected MapHandler(MapSceneController scene, MapLayer layer) {
		this.scene = scene;
		this.layer = layer;
		layer.listeners.add(this);
	}

	public boolean isActive() {
		return active;
	}

	/** Drops a running gesture once the handler is disabled. */
	public void update() {
		if (!enabled)
			active = false;
	}

	/** Whether the handler takes a gesture that starts. */
	protected boolean accepts(MapLayer layer) {
		return true;
	}

	protected abstract void apply(MapLayer layer);

	@Override public void gestureStarted(MapLayer layer) {
		active = enabled && accepts(layer);
	}

	@Override public void gestureUpdated(MapLayer layer) {
		if (active)
			apply(layer);
	}

	@Override public void gestureEnded(MapLayer layer) {
		active = false;
	}
}
