package com.pelverix.android.tournament2;

import android.graphics.Bitmap;

import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;

/**
 * An object containing tournament player details.
 */
public final class TournamentPlayer {

	/**
	 * Player user Id
	 */
	public final String userId;

	/**
	 * Nextpeer player name
	 */
	public final String name;

	/**
	 * Avatar image url
	 */
	public final String avatarUrl;

	/**
	 * Player country
	 */
	public final String country;

	/**
	 * Player level
	 */
	public final int level;

	/**
	 * Player experience points
	 */
	public final int experience;

	/**
	 * Player type
	 */
	private PlayerType type;

	/**
	 * Player state
	 */
	private PlayerState state;

	/**
	 * The score of the player
	 */
	private Float score;

	/**
	 * Avatar image
	 */
	private Bitmap avatar = null;

	/**
	 * The public constructor starts every player in NotStarted. The score stays null until
	 * setScore is called.
	 */
	private TournamentPlayer(final String userId, final PlayerType type, final PlayerState state, final String name,
			final String avatarUrl, final String country, final int experience, final int level) {

		this.userId = userId;
		this.type = type;
		this.state = state;
		this.name = name;
		this.avatarUrl = avatarUrl;
		this.country = country;
		this.experience = experience;
		this.level = level;

		this.score = null;
	}

	/**
	 * C'tor
	 * 
	 * @param userId
	 *            The user id of the player
	 * @param type
	 *            player type
	 * @param name
	 *            player name
	 * @param avatarUrl
	 *            URL to player avatar
	 * @param country
	 *            player country
	 * @param experience
	 *            player experience points
	 * @param level
	 *            player level
	 */
	public TournamentPlayer(final String userId, final PlayerType type, final String name, final String avatarUrl,
			final String country, final int experience, final int level) {

		this(userId, type, PlayerState.NotStarted, name, avatarUrl, country, experience, level);
	}

	/**
	 * Set player state
	 * 
	 * @param state
	 *            the state to set
	 */
	public void setState(PlayerState state) {
		this.state = state;
	}

	/**
	 * The player's type.
	 * 
	 * @return the player type
	 */
	public PlayerType getType() {
		return type;
	}

	/**
	 * @return the player state
	 */
	public PlayerState getState() {
		return state;
	}

	/**
	 * Set player score
	 * 
	 * @param score
	 *            score to set.
	 */
	public void setScore(Float score) {
		this.score = score;
	}

	/**
	 * @return player score
	 */
	public Float getScore() {
		return score;
	}

	/**
	 * @return use this to check if the tournament player is a
	 *         human player (false) or not (true).
	 */
	public boolean isAi() {
		// Anything that is not Human counts as AI, including Ghost, MatchStub and a null type.
		return !(type == PlayerType.Human);
	}

	/**
	 * 
	 * Checks if this user is the local player
	 * 
	 * @return True if the current user
	 */
	public boolean isLocalPlayer() {
		// Each missing link in the profile chain yields false instead of throwing. This lets the
		// check run before a profile exists.
		final UserProfileManager upm = UserProfileManager.getInstance();
		if (upm == null) {
			return false;
		}

		final NPUserProfile userProfile = upm.getUserProfile();
		if (userProfile == null) {
			return false;
		}

		final NPUserProfile.UserDetails userDetails = userProfile.userDetails;
		if (userDetails == null) {
			return false;
		}

		final String userId = userDetails.userId;
		if (userId == null) {
			return false;
		}

		// Ids are compared ignoring case here, while equals compares them case-sensitively. A null
		// own userId gives false.
		return userId.equalsIgnoreCase(this.userId);
	}

	/**
	 * Identity rests on userId alone. Players with the same id but different state or score are
	 * equal and share one slot in sets and maps.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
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

		if (getClass() != obj.getClass()) {
			return false;
		}

		final TournamentPlayer other = (TournamentPlayer) obj;
		if (userId == null) {
			if (other.userId != null) {
				return false;
			}
		} else if (!userId.equals(other.userId)) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return "NPTournamentPlayer [userId=" + userId + ", name=" + name + ", type=" + type + ", _state=" + state + "]";
	}
}
