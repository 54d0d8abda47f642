package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.TextView;

/**
 * A round, colored button showing a tournament's name, made to be placed in the game mode grid.
 */
public final class NPTournamentModeButtonView extends TextView {

	/**
	 * Constructor
	 * 
	 * @param context The UI's context
	 * @param buttonSize The width and height of the button, in pixels
	 * @param horizontalMargin The gap left of the button, in pixels
	 * @param verticalMargin The gap above the button, in pixels
	 * @param color The button's color
	 * @param title The tournament name to show
	 */
	public NPTournamentModeButtonView(Context context, int buttonSize, int horizontalMargin, int verticalMargin, int color, String title) {
		super(context);
		
		final GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.OVAL);
		background.setColor(color);
		setBackgroundDrawable(background);
		
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setText(title);
		setClickable(true);
		
		// Only the left and top gaps are set: the space left over after the last column and row
		// then makes the closing gap, so all gaps are equal.
		final GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
		layoutParams.width = buttonSize;
		layoutParams.height = buttonSize;
		layoutParams.setMargins(horizontalMargin, verticalMargin, 0, 0);
		setLayoutParams(layoutParams);
	}
}
