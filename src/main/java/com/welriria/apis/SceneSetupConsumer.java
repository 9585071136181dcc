package com.welriria.apis;

import android.util.DisplayMetrics;

import com.google.android.filament.ColorGrading;
import com.google.android.filament.Engine;
import com.google.android.filament.LightManager;
import com.google.ar.sceneform.rendering.EngineInstance;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Receives the loaded model and builds the map scene: camera, model renderable, update listener,
 * gestures and lighting.
 */
public final class SceneSetupConsumer implements Consumer {
    public final Track3DMapFragment fragment;

    public SceneSetupConsumer(Track3DMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object modelData) {
        com.google.ar.sceneform.rendering.r0_2 model = (com.google.ar.sceneform.rendering.r0_2)modelData;
        Track3DMapFragment f = this.fragment;
        DisplayMetrics displayMetrics = f.getResources().getDisplayMetrics();
        g7.b_2 mapDataProvider = new g7.b_2(8);
        wb.c_2 mapDisplayInfo = new wb.c_2(displayMetrics, mapDataProvider);
        MapSceneController controller = new MapSceneController(f.mapConfig, mapDisplayInfo);
		
		ca.i_2 scene = f.sceneView.getScene();
		ca.c_2 camera = scene.g;
		// The camera sits 500 units up the z axis, the side the sun below shines from.
		ga.c_2 position = new ga.c_2(0f, 0f, 500f);
		
        // Fails when flag J is set, which the message ties to the camera being driven by the
        // ARCore pose.
        if (camera.J)
            throw new UnsupportedOperationException("Camera's position cannot be changed, it is controller by the ARCore camera pose.");
        camera.j.k(position);
        camera.j(63, camera);
        ga.a_2.d(camera.h(), camera.E);
        ia.a_2.a();

		com.google.ar.sceneform.rendering.a1_2 modelRenderable = controller.x;
		// The renderable is rebuilt only for a different model. The old one is released and its
		// glTF resource data evicted before the new one takes its place.
		if (modelRenderable == null || modelRenderable.b != model) {
			if (modelRenderable != null) {
				modelRenderable.b();
				com.google.ar.sceneform.rendering.j impl = modelRenderable.b.a_3;
				if (impl instanceof com.google.ar.sceneform.rendering.e1) {
					com.google.ar.sceneform.rendering.e1 glTFRendererEx = (com.google.ar.sceneform.rendering.e1) impl;
					glTFRendererEx.c.evictResourceData();
				}
				controller.x = null;
			}
			if (model != null) {
				com.google.ar.sceneform.rendering.a1_2 renderable = new com.google.ar.sceneform.rendering.a1_2(controller, model);
				if (controller.u && controller.f != null) {
					com.google.ar.sceneform.rendering.f1_2 renderer = controller.f.g().getRenderer();
					renderable.a(renderer);
				}
				controller.x = renderable;
				controller.w = model.i.a;
			} else {
				// With no model, no renderable is kept and w is reset.
				controller.w = 0;
			}
			controller.k();
		}
		
        // Add a renderable to the scene
        f.sceneView.getScene().b(controller);

        controller.s();
        MapUpdateListener updateListener = new MapUpdateListener(mapDisplayInfo);
        ArrayList listeners = (ArrayList) f.sceneView.getScene().i.e;
        if (!listeners.contains(updateListener))
        	listeners.add(updateListener);
        ja.g_2 panController = controller.G;
        panController.f = 0.05f;
        panController.g = 0.5f;
        panController.h = 0.2f;
		
        ja.b_2 zoomController = controller.H;
        zoomController.d = false;
        zoomController.g();
        
		// sun light shining into the scene, without shadows
		Integer sun = ud.e_2.a(new LightManager.Builder(LightManager.Type.SUN)
			.intensity(150000f)
			.direction(0, 0, -1)
			.castShadows(false));
        f.sceneView.getRenderer().c(sun);
        // With no indirect light or skybox, the sun is the only light source and nothing is drawn
        // behind the map.
        f.sceneView.getRenderer().p.setIndirectLight(null);
        f.sceneView.getRenderer().p.setSkybox(null);
		// Linear tone mapping at contrast 1.0 avoids a filmic curve. It is built on the engine
		// from EngineInstance, the one the renderer uses.
		f.sceneView.getRenderer().l.setColorGrading(
		  new ColorGrading.Builder()
			  .contrast(1.0f)
			  .toneMapping(ColorGrading.ToneMapping.LINEAR)
			  .build((Engine) EngineInstance.a().b)
		);
    }
}
