package com.pelverix.android.ui.elements;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelverix.android.R;

/**
 * A tab of the dashboard's tab strip: the tab's icon (a selector, so the selected tab looks
 * different) with a badge dot in the corner for news on that tab.
 */
public final class NPTabButton extends FrameLayout {

	private final View badge;

	public NPTabButton(Context context, int iconResId) {
		super(context);
		final ImageView icon = new ImageView(context);
		icon.setImageResource(iconResId);
		icon.setDuplicateParentStateEnabled(true);
		addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		badge = new View(context);
		badge.setBackgroundResource(R.drawable.np__tab_badge);
		final int size = getResources().getDimensionPixelSize(R.dimen.np__tab_badge_size);
		addView(badge, new LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
		badge.setVisibility(View.GONE);
	}

	public void setBadgeVisible(boolean visible) {
		badge.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
