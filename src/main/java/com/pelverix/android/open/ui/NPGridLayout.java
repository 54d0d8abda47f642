package com.pelverix.android.open.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

/**
 * The grid of the game-mode chooser and the tournament loading screen.
 */
public class NPGridLayout extends GridLayout {

	public NPGridLayout(Context context) {
		super(context);
	}

	public NPGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
