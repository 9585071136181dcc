/*
 * Finishes setting up the 3D track map once its model has loaded. accept takes the
 * ModelRenderable, wraps it in a MapSceneController built from the fragment's map config and fresh
 * view bindings, and adds it to the Sceneform scene. The controller is stored on the fragment, and
 * the camera is placed 500 units out along z. A MapUpdateListener sharing the same bindings is
 * registered for scene updates. Gesture tuning, a shadowless sun light and linear colour grading
 * are then applied to the controller and to the renderer's Filament scene and view.
 */
package com.welriria.apis;

import android.util.DisplayMetrics;

import com.google.android.filament.ColorGrading;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.LightManager;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.EngineInstance;
import com.google.ar.sceneform.rendering.ModelRenderable;

import display.ResultHolder;
import gestures.MapHandler;
import gestures.RotateHandler;
import mapview.ViewBindings;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class SceneSetupConsumer implements Consumer {
    public final Track3DMapFragment fragment;

    public SceneSetupConsumer(Track3DMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object modelData) {
        // Consumer is used raw, so the loaded model arrives as Object and is cast; anything other
        // than a ModelRenderable throws ClassCastException.
        ModelRenderable model = (ModelRenderable)modelData;
        Track3DMapFragment f = this.fragment;
        DisplayMetrics displayMetrics = f.getResources().getDisplayMetrics();
        ResultHolder resultHolder = new ResultHolder();
        // The same bindings object goes to the controller and to the update listener added below,
        // so both work on one set of display metrics and one ResultHolder.
        ViewBindings bindings = new ViewBindings(displayMetrics, resultHolder);
        MapSceneController controller = new MapSceneController(f.mapConfig, bindings);
        f.controller = controller;
		
		Scene scene = f.sceneView.getScene();
		Camera camera = scene.getCamera();
		Vector3 position = new Vector3(0f, 0f, 500f);
		
        camera.setWorldPosition(position);

		controller.setRenderable(model);
		
        // Add a renderable to the scene
        f.sceneView.getScene().addChild(controller);

        // Activation happens only after the controller has its renderable and is part of the
        // scene.
        controller.activate();
        MapUpdateListener updateListener = new MapUpdateListener(bindings);
        f.sceneView.getScene().addOnUpdateListener(updateListener);
        RotateHandler rotateHandler = controller.rotateHandler;
        rotateHandler.sensitivity = 0.05f;
        rotateHandler.maxVelocity = 0.5f;
        rotateHandler.damping = 0.2f;
		
        // The first handler in the controller's list is switched off, with update() run right
        // after the change; the list must hold at least one handler or get(0) throws.
        MapHandler panHandler = controller.handlers.get(0);
        panHandler.enabled = false;
        panHandler.update();
        
		// sun light shining into the scene, without shadows
		int sun = EntityManager.get().create();
		// Pointing along -z, from the camera at z = 500 toward the origin, the light falls on
		// surfaces that face the camera.
		new LightManager.Builder(LightManager.Type.SUN)
			.intensity(150000f)
			.direction(0, 0, -1)
			.castShadows(false).build(EngineInstance.getEngine().getFilamentEngine(), sun);
        // build only attaches the light component to the entity; the entity must also be added to
        // the renderer's Filament scene before it lights the model.
        f.sceneView.getRenderer().getFilamentScene().addEntity(sun);
        // Clearing the indirect light and the skybox leaves the sun as the light source set up
        // here and removes any background image.
        f.sceneView.getRenderer().getFilamentScene().setIndirectLight(null);
        f.sceneView.getRenderer().getFilamentScene().setSkybox(null);
		// Linear tone mapping at contrast 1.0 passes lit colours through without a filmic curve.
		f.sceneView.getRenderer().getFilamentView().setColorGrading(
		  new ColorGrading.Builder()
			  .contrast(1.0f)
			  .toneMapping(ColorGrading.ToneMapping.LINEAR)
			  .build(EngineInstance.getEngine().getFilamentEngine())
		);
    }
}
