package com.renrabex.lpg.act.eval;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.IOException;

import app.util.UiHelper;

/**
 * Image view for one photo: it starts fitted and centred, zooms by pinch between the fitted
 * scale and setMaxScale times it, and is dragged with one finger while zoomed in.
 */
public class ZoomImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float maxScale = 1f;
	private float fitScale;
	private float scale;
	private float lastX = Float.NaN;
	private float lastY;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newScale = Math.max(fitScale, Math.min(scale * detector.getScaleFactor(), fitScale * maxScale));
				matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
				scale = newScale;
				keepInView();
				return true;
			}
		});
	}

	/** Largest zoom, as a multiple of the fitted scale. */
	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * Shows the image file, decoded at about the screen size and turned upright as its EXIF
	 * orientation says. Throws when the file cannot be decoded.
	 */
	public void setImageFile(String path) throws IOException {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		setImageBitmap(UiHelper.decodeRotatedFile(path, dm.widthPixels, dm.heightPixels));
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Scales the whole image into the view and centres it. */
	private void fit() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0) return;
		fitScale = scale = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		keepInView();
	}

	/** Centres the image along a side where it is smaller than the view, else leaves no gap at the edges. */
	private void keepInView() {
		Drawable drawable = getDrawable();
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(bounds);
		matrix.postTranslate(shift(bounds.left, bounds.right, getWidth()), shift(bounds.top, bounds.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, float size) {
		if (end - start <= size) return (size - (end - start)) / 2 - start;
		if (start > 0) return -start;
		return end < size ? size - end : 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) return false;
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 1 && !Float.isNaN(lastX)) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					keepInView();
				}
				// fall through: remember where the finger is
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger left may be the one tracked, so the next move starts a new drag.
				lastX = Float.NaN;
				break;
		}
		return true;
	}
}
