package com.pelverix.android;

import android.text.TextUtils;

import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;

import java.io.Serializable;

/**
 * A class representing a player in a tournament.
 */
public final class NextpeerTournamentPlayer implements Serializable {

	/**
	 * The ID of this player. Used to compare players.
	 */
	public final String playerId;

	/**
	 * The display name associated with this player.
	 */
	public final String playerName;

	/**
	 * The player image URL.
	 */
	public final String playerImageUrl;
	
	/**
	 * This flag is not part of equality or the hash.
	 */
	public final boolean playerIsBot;

	// Cached result of isCurrentUser()
	private boolean currentUserChecked = false;
	
	private boolean currentUserMatch = false;

	/**
	 * Creates a new instance of {@link NextpeerTournamentPlayer}
	 * @param playerId The ID of this player
	 * @param playerName The name associated with this player
	 */
	public NextpeerTournamentPlayer(final String playerId, final String playerName, final String playerImageUrl, final boolean playerIsBot) {

		this.playerId = playerId;
		this.playerName = playerName;
		this.playerImageUrl = playerImageUrl;
		this.playerIsBot = playerIsBot;
	}

	/**
	 * Returns whether this player is the user currently running the game
	 * @return {@code true} if this player is the current user. {@code false} otherwise
	 */
	public final boolean isCurrentUser() {

		// Only a finished comparison is cached. A missing manager or profile returns false without
		// caching, so a later call tries again.
		if (this.currentUserChecked) {
			return this.currentUserMatch;
		}

		final UserProfileManager userProfileManager = UserProfileManager.getInstance();
		if (userProfileManager == null) {
			return false;
		}

		final NPUserProfile userProfile = userProfileManager.getUserProfile();
		if (userProfile == null) {
			return false;
		}

		final String currentUserId = userProfile.userDetails.userId;

		this.currentUserChecked = true;
		this.currentUserMatch = TextUtils.equals(this.playerId, currentUserId);

		return this.currentUserMatch;
	}

	@Override
	public String toString() {

		return "NextpeerTournamentPlayer [playerId=" + this.playerId +", playerName=" + this.playerName +"]";
	}

	/**
	 * Only playerId is hashed, matching equals. Two players with the same ID but different names
	 * or images count as equal.
	 */
	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.playerId == null) ? 0 : this.playerId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class comparison is enough because the class is final.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final NextpeerTournamentPlayer other =  (NextpeerTournamentPlayer) obj;
		if (this.playerId == null) {
			if (other.playerId != null)
				return false;
		} 
		else if (!this.playerId.equals(other.playerId)) {
			return false;
		}

		return true;
	}

}
