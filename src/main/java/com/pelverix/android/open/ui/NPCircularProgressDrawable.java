/*
 * Turns an open 270° arc inside the drawable's bounds, driven by a ValueAnimator that runs from 0
 * to 360 in one second, linearly and without end. Each animation frame stores the angle and
 * invalidates, and draw() starts the arc at that angle. The Builder is the public way to make one,
 * and it takes the colour and stroke width from the SDK's resources.
 */
package com.pelverix.android.open.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import com.pelverix.android.R;

/**
 * An indeterminate progress: an arc turning inside the drawable's bounds.
 */
public class NPCircularProgressDrawable extends Drawable implements Animatable {

	private static final float SWEEP_ANGLE = 270f;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF arcBounds = new RectF();

	private final ValueAnimator rotation = ValueAnimator.ofFloat(0f, 360f);

	private float angle = 0f;

	NPCircularProgressDrawable(int color, float strokeWidth) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		rotation.setDuration(1000);
		rotation.setRepeatCount(ValueAnimator.INFINITE);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				angle = (Float) animation.getAnimatedValue();
				invalidateSelf();
			}
		});
	}

	@Override
	public void draw(Canvas canvas) {
		// The stroke straddles the arc's path, so insetting by half its width keeps it within the
		// bounds.
		final float inset = paint.getStrokeWidth() / 2f;
		arcBounds.set(getBounds());
		arcBounds.inset(inset, inset);
		canvas.drawArc(arcBounds, angle, SWEEP_ANGLE, false, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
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

	@Override
	public void start() {
		// Starting only when not already started keeps a repeated start() from jumping the arc
		// back to 0°.
		if (!rotation.isStarted()) {
			rotation.start();
		}
	}

	@Override
	public void stop() {
		// Cancelling leaves angle at its last value, so a later draw shows the arc where it
		// stopped.
		rotation.cancel();
	}

	@Override
	public boolean isRunning() {
		return rotation.isRunning();
	}

	/**
	 * Builds the drawable in the SDK's progress colour and stroke width.
	 */
	public static class Builder {

		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public NPCircularProgressDrawable build() {
			return new NPCircularProgressDrawable(context.getResources().getColor(R.color.np__progress_color),
					context.getResources().getDimension(R.dimen.np__progress_stroke_width));
		}
	}
}
