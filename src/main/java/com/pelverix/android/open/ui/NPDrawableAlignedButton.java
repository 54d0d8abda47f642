package com.pelverix.android.open.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose left drawable sits right next to its centred text instead of at the left edge.
 */
public class NPDrawableAlignedButton extends Button {

	public NPDrawableAlignedButton(Context context) {
		super(context);
	}

	public NPDrawableAlignedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NPDrawableAlignedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Drawable left = getCompoundDrawables()[0];
		if (left != null && getText().length() > 0) {
			// The text is centred between the drawable's column and the right padding; the
			// drawable moves right by the gap that leaves before the text.
			final int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
			final float textWidth = getPaint().measureText(getText().toString());
			final int shift = Math.max(0, (int) ((available - textWidth) / 2));
			left.setBounds(shift, 0, shift + left.getIntrinsicWidth(), left.getIntrinsicHeight());
		}
		super.onDraw(canvas);
	}
}
