/*
 * Sets up a map scene whose pan, rotate and zoom handlers each work on a layer from the given view
 * bindings, and keeps the camera as a latitude/longitude pair plus a screen offset. The static
 * updateView turns those numbers into the scene's local rotation and position, so callers change
 * the fields and then call it. activate makes this the bindings' active scene and reparents the
 * shared ResultHolder scene under it.
 */
package com.welriria.apis;

import display.ResultHolder;
import gestures.MapHandler;
import gestures.PanHandler;
import gestures.RotateHandler;
import gestures.ZoomHandler;
import layers.MapLayer;
import mapview.ViewBindings;
import math.Transform;
import math.Vector3;
import model.ConfigDictionary;
import scene.MapSceneBase;

import java.util.ArrayList;

public final class MapSceneController extends MapSceneBase {

	public final ViewBindings					bindings;
	/**
	 * All handlers in pan, rotate, zoom order; activate scans another scene's list to see whether
	 * a gesture is still running.
	 */
	public final ArrayList<MapHandler>			handlers = new ArrayList<MapHandler>();
	public final RotateHandler					rotateHandler;
	public final ZoomHandler					zoomHandler;
	public double								latitude, longitude;
	public float								offsetX, offsetY;

	public MapSceneController( ConfigDictionary mapSettings, ViewBindings fragment ) {

		this.bindings = fragment;

		if ( this != lastScene )
			cachedView = null;

		lastScene = this;

		MapLayer layer = fragment.panLayer;

		this.handlers.add(new PanHandler(this, layer));

		RotateHandler	rotateHandler = new RotateHandler(this, fragment.rotateLayer);

		rotateHandler.sensitivity = 0.75f;
		rotateHandler.maxVelocity = 1.75f;
		rotateHandler.damping = 0.75f;
		rotateHandler.threshold = 0.15f;

		this.rotateHandler = rotateHandler;
		this.handlers.add(this.rotateHandler);

		ZoomHandler	zoomHandler = new ZoomHandler(this, fragment.zoomLayer);

		zoomHandler.sensitivity = 2.5f;

		this.zoomHandler = zoomHandler;
		this.handlers.add(this.zoomHandler);

		HandlerBinding	panBinding = new HandlerBinding(this, layer, 1);

		panBinding.speed = 0.1f;
		panBinding.scene = this;

		MapLayer	worldLayer = new MapLayer(fragment.source, 0);

		fragment.layers.add(worldLayer);

		HandlerBinding	worldBinding = new HandlerBinding(this, worldLayer, 0);

		worldBinding.speed = 0.01f;
		worldBinding.scene = this;
		this.latitude = mapSettings.getDouble("viewLatitude");
		// The stored longitude is the negated setting, e.g. a viewLongitude of 106.0 is kept as
		// -106.0.
		this.longitude = -mapSettings.getDouble("viewLongitude");

		new Vector3(this.position);
	}

	public static void updateView(MapSceneController controller) {

		// Latitude is clamped to 0..90 and written back, e.g. -15 becomes 0 and 120 becomes 90.
		if ( controller.latitude < 0.0 ) {

			controller.latitude = 0.0;
		}

		if ( controller.latitude > 90.0 ) {

			controller.latitude = 90.0;
		}

		Transform	xRotation = new Transform(0.0f, Vector3.xAxis());
		Transform	yRotation = new Transform(0.0f, Vector3.yAxis());
		Vector3		zAxis = new Vector3();

		zAxis.set(0.0f, 0.0f, 1.0f);

		Transform	zRotation = new Transform(0.0f, zAxis);
		Transform	base = Transform.multiply(Transform.multiply(yRotation, xRotation), zRotation);
		// Latitude is applied with the x axis and then longitude with the y axis, on top of the
		// product of the three base transforms.
		Transform	tilted = Transform.multiply(base, new Transform((float)controller.latitude, Vector3.xAxis()));

		controller.setLocalRotation(Transform.multiply(tilted, new Transform((float)controller.longitude, Vector3.yAxis())));

		controller.setPosition(new Vector3(controller.offsetX, controller.offsetY, 0.0f));
	}

	/**
	 * Returns false and changes nothing while any handler of the currently active scene reports
	 * itself active. Otherwise it detaches the result scene from the old scene, makes this scene
	 * active, parents the result scene here and returns true; the same check runs when this scene
	 * is already active.
	 */
	public final boolean activate() {

		ResultHolder result = bindings.holder;
		MapSceneController other;

		if ( (other = (MapSceneController)bindings.activeScene) != null ) {

			for ( MapHandler handler : other.handlers ) {

				if ( handler.isActive() )
					return false;
			}

			result.scene.setParent(null);
			bindings.activeScene = null;
		}

		bindings.activeScene = this;
		result.scene.setParent(this);

		return true;
	}
}
