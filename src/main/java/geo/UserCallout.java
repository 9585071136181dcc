package geo;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.welriria.core.MapView;

import app.core.ResortApp;

/**
 * A followed user's marker over the map: a label with the user's name whose bottom centre
 * (offsetX, offsetY from its top left, padding included) points at the user's place on the map
 * image, which projector turns into a view point.
 */
public class UserCallout extends TextView {
	/** Set when the callouts were given new places to animate to; the next map frame leaves them. */
	public static int updateGeneration;
	public final MapView projector;
	public final View view;
	public float offsetX, offsetY;

	public UserCallout(MapView projector, String name) {
		super(projector.getContext());
		this.projector = projector;
		this.view = this;
		int pad = (int)(4 * ResortApp.density);
		setPadding(2 * pad, pad, 2 * pad, pad);
		setText(name);
		setTypeface(Typeface.DEFAULT_BOLD);
		GradientDrawable bubble = new GradientDrawable();
		bubble.setColor(0xEEFFFFFF);
		bubble.setStroke((int)ResortApp.density, 0xFF333333);
		bubble.setCornerRadius(3 * pad);
		setBackground(bubble);
		setTextColor(0xFF000000);
	}

	/** Moves the callout so that it points at the image point. */
	public void placeAt(PointF imagePoint) {
		if (getMeasuredWidth() == 0)
			measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		offsetX = getMeasuredWidth() / 2f + getPaddingLeft();
		offsetY = getMeasuredHeight() + getPaddingTop();
		PointF point = projector.project(imagePoint.x, imagePoint.y);
		setX(point.x - offsetX + getPaddingLeft());
		setY(point.y - offsetY + getPaddingTop());
	}
}
