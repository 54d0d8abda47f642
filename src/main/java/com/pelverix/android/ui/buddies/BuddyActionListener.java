package com.pelverix.android.ui.buddies;

/**
 * Listener of the action button of a buddy row (play, accept, add).
 *
 */
interface BuddyActionListener {

	/**
	 * Called when the action button of the row showing the given user is pressed.
	 * 
	 * @param userId
	 *            The user ID of the row.
	 */
	void onBuddyAction(String userId);
}
