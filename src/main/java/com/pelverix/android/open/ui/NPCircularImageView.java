/*
 * Draws the inherited image clipped to the largest circle centred in the view, then strokes a ring
 * over the circle's edge when the border width is above zero.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * An image view that shows its image inside a circle, with an optional ring around it.
 */
public class NPCircularImageView extends NPImageView {

	private final Path clip = new Path();

	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int borderWidth = 0;

	public NPCircularImageView(Context context) {
		super(context);
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	public NPCircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	/**
	 * @param width The ring's width in pixels; 0 draws no ring.
	 */
	public void setBorderWidth(int width) {
		borderWidth = width;
		borderPaint.setStrokeWidth(width);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float cx = getWidth() / 2f;
		final float cy = getHeight() / 2f;
		final float radius = Math.min(cx, cy);
		clip.reset();
		clip.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			// The stroke is centred on its path, so pulling the radius in by half the width keeps
			// the ring inside the clip circle. For example, a 100 × 80 view has radius 40, and a 4
			// px border strokes from 36 to 40.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
