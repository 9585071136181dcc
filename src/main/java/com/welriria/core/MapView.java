package com.welriria.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.welriria.apis.ActionListener;

/**
 * The map canvas of the map pages: a TouchImageView showing the map image that hands its drawing
 * and taps to the page (delegate): onDelegateDraw after the image, touched with the tapped image
 * point.
 */
public class MapView extends TouchImageView {
	public ActionListener delegate;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (delegate != null)
			delegate.onDelegateDraw(canvas);
	}

	@Override protected void onTap(MotionEvent event) {
		if (delegate != null)
			delegate.touched(event, imagePoint(event.getX(), event.getY()));
	}

	/** Redraws the part of the view over the image rectangle. */
	public void invalidateImageRect(RectF imageRect) {
		RectF viewRect = new RectF();
		getImageMatrix().mapRect(viewRect, imageRect);
		Rect dirty = new Rect();
		viewRect.roundOut(dirty);
		invalidate(dirty);
	}
}
