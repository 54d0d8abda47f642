/*
 * Draws a 90° arc on the largest square that fits inside the padding, centred, and turns it at
 * 230° per second while spinning. Each onDraw advances the angle by the time since the previous
 * frame and invalidates again, so frames keep coming until stopSpinning().
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.pelverix.android.R;

/**
 * A spinning progress wheel: an arc running around the view while spinning.
 */
public class NPProgressWheel extends View {

	/**
	 * Degrees the arc turns per second.
	 */
	private static final float SPEED = 230f;

	private static final float ARC_LENGTH = 90f;

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF bounds = new RectF();

	private boolean spinning = false;

	private float angle = 0f;

	private long lastFrameTime;

	public NPProgressWheel(Context context) {
		this(context, null);
	}

	public NPProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeCap(Paint.Cap.ROUND);
		barPaint.setColor(getResources().getColor(R.color.np__progress_color));
		barPaint.setStrokeWidth(getResources().getDimension(R.dimen.np__progress_stroke_width));
	}

	public void spin() {
		// Resetting the frame time keeps the first frame from adding all the time the wheel was
		// stopped.
		lastFrameTime = SystemClock.uptimeMillis();
		spinning = true;
		invalidate();
	}

	public void stopSpinning() {
		spinning = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!spinning) {
			return;
		}
		final long now = SystemClock.uptimeMillis();
		// A 16 ms frame adds 230 × 16 / 1000 = 3.68°; the modulo keeps angle between 0 and 360.
		angle = (angle + SPEED * (now - lastFrameTime) / 1000f) % 360f;
		lastFrameTime = now;

		final float inset = barPaint.getStrokeWidth() / 2f;
		final float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		final float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
		final float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
		bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
		// Canvas measures angles from three o'clock, so subtracting 90° puts angle 0 at the top.
		canvas.drawArc(bounds, angle - 90f, ARC_LENGTH, false, barPaint);
		invalidate();
	}
}
