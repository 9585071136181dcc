package com.welriria.core;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that zooms with two fingers and scrolls with one. The zoom is the number of view
 * pixels to an image pixel, kept between getMinZoom and getMaxZoom; the centre is the image point
 * shown at the middle of the view, kept so that the image covers the view where it can. Until a zoom
 * is set, a new image is shown at the zoom that covers the view, centred.
 */
public class TouchImageView extends AppCompatImageView {
	protected float minZoom = 0, maxZoom = Float.MAX_VALUE, zoom = Float.NaN;
	protected final PointF center = new PointF();
	private final Matrix drawMatrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private Runnable whenSized;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		GestureListener listener = new GestureListener();
		scaleDetector = new ScaleGestureDetector(context, listener);
		gestureDetector = new GestureDetector(context, listener);
	}

	@Override public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		zoom = Float.NaN;
		if (drawable != null)
			center.set(drawable.getIntrinsicWidth() / 2f, drawable.getIntrinsicHeight() / 2f);
		updateMatrix();
	}

	public float getMinZoom() { return minZoom; }

	public float getMaxZoom() { return maxZoom; }

	public float getCurrentZoom() {
		return Float.isNaN(zoom) ? clampZoom(coverZoom()) : zoom;
	}

	public void setMinZoom(float min) {
		minZoom = min;
		if (!Float.isNaN(zoom))
			setZoom(zoom);
	}

	public void setMaxZoom(float max) {
		maxZoom = max;
		if (!Float.isNaN(zoom))
			setZoom(zoom);
	}

	/** Keeps the image point at the middle of the view. */
	public void setZoom(float newZoom) {
		zoom = clampZoom(newZoom);
		updateMatrix();
	}

	/** Scrolls so that the image point (x, y) is at the middle of the view. */
	public void centerOn(float x, float y) {
		center.set(x, y);
		updateMatrix();
	}

	/** The image point at the middle of the view. */
	public PointF getCenter() {
		return new PointF(center.x, center.y);
	}

	/** The smallest zoom is the one that covers the view; the largest is max, or that one if larger. */
	public void fitZoomLimits(float max) {
		minZoom = coverZoom();
		maxZoom = Math.max(max, minZoom);
		setZoom(Float.isNaN(zoom) ? minZoom : zoom);
	}

	/** Runs r now when the view has a size, else after its first layout. */
	public void runWhenSized(Runnable r) {
		if (getWidth() > 0 && getHeight() > 0)
			r.run();
		else
			whenSized = r;
	}

	/** The image point under the view point (x, y). */
	public PointF imagePoint(float x, float y) {
		Matrix inverse = new Matrix();
		getImageMatrix().invert(inverse);
		float[] point = { x, y };
		inverse.mapPoints(point);
		return new PointF(point[0], point[1]);
	}

	/** The view point over the image point (x, y). */
	public PointF project(float x, float y) {
		float[] point = { x, y };
		getImageMatrix().mapPoints(point);
		return new PointF(point[0], point[1]);
	}

	protected void onTap(MotionEvent event) {
	}

	private float coverZoom() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0)
			return 1;
		return Math.max(getWidth() / (float)d.getIntrinsicWidth(), getHeight() / (float)d.getIntrinsicHeight());
	}

	private float clampZoom(float z) {
		return Math.max(minZoom, Math.min(maxZoom, z));
	}

	private void updateMatrix() {
		Drawable d = getDrawable();
		float width = getWidth(), height = getHeight();
		if (d == null || width == 0 || height == 0)
			return;
		if (Float.isNaN(zoom))
			zoom = clampZoom(coverZoom());
		center.x = clampCenter(center.x, d.getIntrinsicWidth(), width);
		center.y = clampCenter(center.y, d.getIntrinsicHeight(), height);
		drawMatrix.setScale(zoom, zoom);
		drawMatrix.postTranslate(width / 2 - center.x * zoom, height / 2 - center.y * zoom);
		setImageMatrix(drawMatrix);
		invalidate();
	}

	/** An image narrower than the view stays centred; a wider one is kept from showing past its edges. */
	private float clampCenter(float c, int imageSize, float viewSize) {
		float half = viewSize / 2 / zoom;
		if (imageSize * zoom <= viewSize)
			return imageSize / 2f;
		return Math.max(half, Math.min(imageSize - half, c));
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
		Runnable r = whenSized;
		if (r != null && w > 0 && h > 0) {
			whenSized = null;
			r.run();
		}
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override public boolean performClick() {
		return super.performClick();
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
		@Override public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override public boolean onSingleTapConfirmed(MotionEvent e) {
			onTap(e);
			performClick();
			return true;
		}

		@Override public void onLongPress(MotionEvent e) {
			if (!scaleDetector.isInProgress())
				performLongClick();
		}

		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			if (Float.isNaN(zoom))
				return false;
			center.offset(dx / zoom, dy / zoom);
			updateMatrix();
			return true;
		}

		@Override public boolean onScale(ScaleGestureDetector detector) {
			if (Float.isNaN(zoom))
				return false;
			// The image point under the fingers stays under them.
			PointF focus = imagePoint(detector.getFocusX(), detector.getFocusY());
			zoom = clampZoom(zoom * detector.getScaleFactor());
			center.set(focus.x - (detector.getFocusX() - getWidth() / 2f) / zoom, focus.y - (detector.getFocusY() - getHeight() / 2f) / zoom);
			updateMatrix();
			return true;
		}

		@Override public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}
}
