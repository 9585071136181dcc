package geo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import app.core.ResortApp;

/**
 * A map marker's symbol: text (one line or more, split at "\n") in bold, centred in bounds, in
 * color; textSize is in density-independent units of the map image.
 */
public class MarkerLabel extends Drawable {
	private final String[] lines;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MarkerLabel(String text, float textSize, int color, Rect bounds) {
		lines = text.split("\n");
		paint.setColor(color);
		paint.setTextSize(textSize * ResortApp.density);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
		setBounds(bounds);
	}

	@Override public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float lineHeight = metrics.descent - metrics.ascent;
		// The block of lines is centred vertically; each line's baseline sits ascent below its top.
		float top = bounds.exactCenterY() - lineHeight * lines.length / 2 - metrics.ascent;
		for (int i = 0; i < lines.length; ++i)
			canvas.drawText(lines[i], bounds.exactCenterX(), top + i * lineHeight, paint);
	}

	@Override public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override public void setColorFilter(ColorFilter filter) {
		paint.setColorFilter(filter);
	}

	@Override public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
