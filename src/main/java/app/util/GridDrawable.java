package app.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Progress drawable for a SeekBar with snap positions: a grey track with count evenly spaced
 * ticks (the first at the left end, the last at the right end), filled up to the progress, which
 * the ProgressBar passes as the level (0 to 10000).
 */
public class GridDrawable extends Drawable {
	private final int count;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int alpha = 255;

	public GridDrawable(int count) {
		this.count = count;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float cy = bounds.exactCenterY();
		float track = Math.max(2f, bounds.height() / 6f);
		line(canvas, Color.LTGRAY, track, bounds.left, cy, bounds.right, cy);
		line(canvas, Color.rgb(0, 83, 155), track, bounds.left, cy, bounds.left + bounds.width() * getLevel() / 10000f, cy);
		for (int i = 0; i < count; i++) {
			float x = count > 1 ? bounds.left + bounds.width() * i / (float) (count - 1) : bounds.left;
			line(canvas, Color.DKGRAY, track / 2, x, bounds.top, x, bounds.bottom);
		}
	}

	private void line(Canvas canvas, int color, float width, float x0, float y0, float x1, float y1) {
		paint.setColor(color);
		paint.setAlpha(alpha);
		paint.setStrokeWidth(width);
		canvas.drawLine(x0, y0, x1, y1, paint);
	}

	@Override
	protected boolean onLevelChange(int level) {
		invalidateSelf();
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
