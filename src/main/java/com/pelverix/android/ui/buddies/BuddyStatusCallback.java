/*
 * Decides what a tap on a buddy's action button does once that user's status has been fetched: an
 * unavailable or unknown status sends a buddy request through the owning dialog, and any other
 * status challenges the buddy. A user who is not logged in sees the sign-up dialog first, and the
 * same action runs from its completion callback.
 */
package com.pelverix.android.ui.buddies;

import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddy.BuddyManager.BuddyStatus;
import com.pelverix.android.buddy.BuddyManager.StatusMapCallback;
import com.pelverix.android.ui.dialogs.SignUpLauncher;
import com.pelverix.android.ui.dialogs.SignUpLauncher.ActionType;
import com.pelverix.android.ui.dialogs.SignUpLauncher.SignUpCallback;

import java.util.Map;

/**
 * Used to act upon status fetch for a specific user.
 */
final class BuddyStatusCallback implements StatusMapCallback {
	
	final UserProfileBuddiesDialog owner;
	final String userId;
	
	BuddyStatusCallback(final UserProfileBuddiesDialog owner, final String userId) {
		this.owner = owner;
		this.userId = userId;
	}

	@Override
	public void onStatuses(final Map<String, BuddyStatus> statuses) {
		
		// Fetch status if found.
		BuddyStatus desiredUserStatus = BuddyStatus.UNAVAILABLE;
		// A null map or a missing entry leaves the status UNAVAILABLE, so a failed lookup falls
		// into the add-buddy path.
		if (statuses != null && statuses.containsKey(userId)) {
			desiredUserStatus = statuses.get(userId);
		}
		
		if (desiredUserStatus == BuddyStatus.UNAVAILABLE) {
			Analytics.logEvent("NPA_PLAYER_BUDDIES_ADD_BUDDY_PRESSED");
						
			if (AccountManager.getInstance().isLoggedIn()) {
				owner.addBuddy(userId);
			} else {
				// The sign-up dialog is hosted in the owner's child fragment manager, and addBuddy
				// is called only from onCompleted.
				SignUpLauncher.showSignUp(ActionType.ADD_BUDDY, owner.getChildFragmentManager(), new SignUpCallback() {
					
					@Override
					public void onCompleted() {
						
						owner.addBuddy(userId);
					}
				});
			}
		} else {
			Analytics.logEvent("NPA_PLAYER_BUDDIES_PLAY_WITH_BUDDY_PRESSED");
			
			if (AccountManager.getInstance().isLoggedIn()) {
				owner.challengeBuddy(userId);
			} else {
				SignUpLauncher.showSignUp(ActionType.CHALLENGE_BUDDY, owner.getChildFragmentManager(), new SignUpCallback() {
					
					@Override
					public void onCompleted() {
						
						owner.challengeBuddy(userId);
					}
				});
			}
		}
	}
}
