package mapview;

import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

import java.util.ArrayList;

import display.ResultHolder;
import layers.MapLayer;
import render.LayerSource;

/**
 * The 3D map's gestures: the drag (panLayer), twist (rotateLayer) and pinch (zoomLayer) layers and
 * any added to layers, all fed the scene's touches by onTouch; holder marks the active map
 * controller (activeScene).
 */
public class ViewBindings {
	public final LayerSource source;
	public final MapLayer panLayer, rotateLayer, zoomLayer;
	public final ArrayList<MapLayer> layers = new ArrayList<MapLayer>();
	public final ResultHolder holder;
	public Object activeScene;

	public ViewBindings(DisplayMetrics metrics, ResultHolder holder) {
		this.source = new LayerSource(metrics);
		this.holder = holder;
		panLayer = new MapLayer(source, MapLayer.DRAG);
		rotateLayer = new MapLayer(source, MapLayer.TWIST);
		zoomLayer = new MapLayer(source, MapLayer.PINCH);
		layers.add(panLayer);
		layers.add(rotateLayer);
		layers.add(zoomLayer);
	}

	public void onTouch(HitTestResult hit, MotionEvent event) {
		for (MapLayer layer : new ArrayList<MapLayer>(layers))
			layer.onTouch(hit, event);
	}
}
