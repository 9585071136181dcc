package com.welriria.apis;

import layers.MapLayer;

/**
 * Binds a drag layer to the 3D map's view: kind 1 (drags that start on the map) tilts and turns the
 * view, latitude by the vertical and longitude by the horizontal drag; kind 0 (drags off the map)
 * moves it. Both take speed units a pixel.
 */
public final class HandlerBinding implements MapLayer.Listener {
	public final int kind;
	public final MapLayer layer;
	public MapSceneController scene;
	public float speed = 1;
	private boolean taken;

	public HandlerBinding(MapSceneController scene, MapLayer layer, int kind) {
		this.scene = scene;
		this.layer = layer;
		this.kind = kind;
		layer.listeners.add(this);
	}

	@Override public void gestureStarted(MapLayer layer) {
		taken = (layer.target == scene) == (kind == 1);
	}

	@Override public void gestureUpdated(MapLayer layer) {
		if (!taken)
			return;
		if (kind == 1) {
			scene.latitude += layer.deltaY * speed;
			scene.longitude += layer.deltaX * speed;
		} else {
			scene.offsetX += layer.deltaX * speed;
			scene.offsetY -= layer.deltaY * speed;
		}
		MapSceneController.updateView(scene);
	}

	@Override public void gestureEnded(MapLayer layer) {
		taken = false;
	}
}
