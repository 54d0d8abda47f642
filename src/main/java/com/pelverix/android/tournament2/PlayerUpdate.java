package com.pelverix.android.tournament2;

/**
 * Object representing data used to update players
 */
public final class PlayerUpdate {

	/**
	 * The user id of the player
	 */
	private final String userId;

	/**
	 * The state of the player
	 */
	private final PlayerState state;

	/**
	 * The score of the player
	 */
	private final Float score;

	/**
	 * C'tor
	 * 
	 * @param userId
	 *            The user id of the player
	 * @param state
	 *            The state of the player
	 * @param score
	 *            The score of the player
	 */
	public PlayerUpdate(final String userId, final PlayerState state, final Float score) {
		// Values are stored as given, with no null checks.
		this.userId = userId;
		this.state = state;
		this.score = score;
	}

	/**
	 * @return the user score
	 */
	public Float getScore() {
		return score;
	}

	/**
	 * @return the user id
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @return the player state
	 */
	public PlayerState getState() {
		return state;
	}

	@Override
	public String toString() {
		return "NPTournamentPlayerUpdate [_userId=" + userId + ", _state=" + state + ", _score=" + score + "]";
	}

	/**
	 * Equality and hash use only userId. Two updates for the same player with different state or
	 * score are equal, and a set keeps only one of them.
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

		final PlayerUpdate other = (PlayerUpdate) obj;
		if (userId == null) {
			if (other.userId != null) {
				return false;
			}
		} else if (!userId.equals(other.userId)) {
			return false;
		}

		return true;
	}
}
