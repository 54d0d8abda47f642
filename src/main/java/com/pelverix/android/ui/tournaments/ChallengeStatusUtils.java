package com.pelverix.android.ui.tournaments;

import com.pelverix.android.challenges.ChallengeEntry;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.challenges.NPMatchStatus;
import com.pelverix.android.challenges.NPMatchUserStatus;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;

import java.util.concurrent.TimeUnit;

/**
 * This class functions as an helper for the status of the different challenge's properties
 * 
 */
final class ChallengeStatusUtils {

	/**
	 * @param match - The match to check if the user can play in
	 * @return True if the user needs to play in this match or False if not.
	 */
	public static boolean canUserPlay(ChallengeMatch match) {
		// The result is false when there is no profile or the user has no entry in the match.
		boolean canUserPlay = false;
		ChallengeEntry userEntry = null;
		
		// Obtain the user profile
		final NPUserProfile userProfile = UserProfileManager.getInstance().getUserProfile();
		if (userProfile != null) {
			// Obtain the user id
			final String userId = userProfile.userDetails.userId;
			
			// Go over all entries in the match and check if this user is in the list
			for (final ChallengeEntry entry : match.getEntries()) {
				if (entry.getUserId().equals(userId)) {
					userEntry = entry;
					break;
				}
			}
		}
		
		// In case something went wrong and no user was selected, return false
		if (userEntry == null) {
			NPLog.e("Challenges screen - None of the users is mine. match - " + match);
		} else {
			// Only an unplayed, unexpired entry counts as playable.
			canUserPlay = userEntry.getStatus().equals(NPMatchUserStatus.NOT_PLAYED) && !isExpired(match);
		}
		
		return canUserPlay;
	}
	
	/**
	 * @param match - The match to check if it is ongoing
	 * @return True if the match is on going (the user played and still waiting for other to play) or False if not.
	 */
	public static boolean isOngoing(ChallengeMatch match) {
		// This uses the overall match status, not the user's own entry.
		return match.getStatus().equals(NPMatchStatus.ONGOING) && !isExpired(match);		
	}
	
	/**
	 * @param match - The match ot check if it expired
	 * @return True if the match expired or False if not.
	 */
	private static boolean isExpired(ChallengeMatch match) {
		// Both values are whole seconds since the epoch, so the expiry time must be in seconds. A
		// match is expired only once the current second is strictly past it.
		boolean isExpired = false;
		
		// The expiry time of the match, in seconds
		final long matchExpiryTimeInSeconds = Long.valueOf(match.getExpiryTime());
		
		// Calculate the current time in seconds
		final long currentTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		
		// Check if this match is expired
		if (currentTimeInSeconds > matchExpiryTimeInSeconds) {
			isExpired = true;
		} 
		
		return isExpired;
	}
}
