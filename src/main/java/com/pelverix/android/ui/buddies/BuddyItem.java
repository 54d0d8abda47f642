package com.pelverix.android.ui.buddies;

import android.content.res.Resources;

import com.pelverix.android.R;

/**
 * Base data class representing a single buddy item.
 * 
 */
abstract class BuddyItem {

	/**
	 * May be null. The view holder checks for null before calling it on a button click.
	 */
	private final BuddyActionListener listener;

	/**
	 * Create a new buddy item.
	 */
	public BuddyItem(BuddyActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Should return an instance of the user profile picture URL for this buddy item.
	 */
	public abstract String getPictureUrl();

	/**
	 * Should return an instance of the user name for this buddy item.
	 */
	public abstract String getName();

	/**
	 * Should return an instance of the user ID for this buddy item.
	 */
	public abstract String getUserId();
	
	/**
	 * Should return an instance of the user country code for this buddy item.
	 */
	public abstract String getCountryCode();
	
	/**
	 * The background resource used for this buddy item.
	 */
	protected int getBackgroundResource() {
		
		// Default background. None of the item types shown here override it.
		return R.drawable.np__shadowed_rounded_corner_white_background;
	}
	
	public BuddyActionListener getListener() {
		
		return listener;
	}

	/**
	 * The enable status of the buddy item (whether the button is clickable or not).
	 */
	protected boolean isEnabled() {
		
		// PlayerBuddyItem overrides this to disable the button on the logged-in user's own row.
		return true;
	}

	/**
	 * The visibility status of the buddy item button.
	 */
	protected boolean isButtonHidden() {
		
		// When true, the view holder hides the button and leaves its enabled state and click
		// listener as they were.
		return false;
	}
	
	/**
	 * Indication to whether buddy item has a flag.
	 */
	protected abstract boolean hasFlag();

	/**
	 * Returns the string representation of the current button action for this buddy item.
	 */
	protected abstract String getButtonText(final Resources resources);

	/**
	 * The color scheme to use for the buddy item button.
	 */
	protected abstract int getButtonColor(final Resources resources);
}
