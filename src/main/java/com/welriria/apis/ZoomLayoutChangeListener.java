/*
 * Responds to layout changes for two fragments, chosen by kind. Kind 0 keeps an
 * ImageViewerFragment's zoom limits matched to the current view size. Any other kind asks
 * TimeLapseFragment to update its slider visibility.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.core.ResortApp;

public final class ZoomLayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Fragment fragment;

    public ZoomLayoutChangeListener(Fragment fragment, int kind) {
    	this.kind = kind;
    	this.fragment = fragment;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int prevLeft, int prevTop, int prevRight, int prevBottom) {
    	switch (this.kind) {
    	case 0:
    		ImageViewerFragment viewer = (ImageViewerFragment)fragment;
			Drawable d = viewer.imageView.getDrawable();
			// A drawable without an intrinsic size reports -1, so zoom is computed only for
			// drawables with positive width and height.
			if (d != null) {
				int iw = d.getIntrinsicWidth();
				int ih = d.getIntrinsicHeight();
				if (iw > 0 && ih > 0) {
					float minZoom, vw = viewer.imageView.getWidth(), vh = viewer.imageView.getHeight();
					// The minimum zoom makes the image cover the view in both directions: a
					// 1080x1920 view and a 2000x1000 image give max(0.54, 1.92) = 1.92.
					minZoom = Math.max(vw / iw, vh / (float)ih);
					viewer.imageView.setMinZoom(minZoom);
					float z = viewer.imageView.getCurrentZoom();
					// When a resize raises the minimum, the current zoom is pulled up to it.
					if (z < minZoom)
						viewer.imageView.setZoom(minZoom);
					// The starting zoom is applied once per fragment. It fills the view if
					// fitToScreen is set. Otherwise it uses the density for images shorter than
					// the view, or the density scaled by view height over image height: density 3,
					// a 1920 view and a 3000-tall image give 1.92.
					if (!viewer.zoomApplied) {
						if (viewer.fitToScreen)
							viewer.imageView.setZoom(minZoom);
						else if (ih < vh)
							viewer.imageView.setZoom(ResortApp.density);
						else
							viewer.imageView.setZoom(ResortApp.density * (vh / ih));
						viewer.zoomApplied = true;
					}
				}
			}
    		break;
    	default:
    		TimeLapseFragment.setSliderVisibility((TimeLapseFragment)fragment);
    		break;
    	}
    }
}
