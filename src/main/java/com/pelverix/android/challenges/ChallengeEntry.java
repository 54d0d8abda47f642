package com.pelverix.android.challenges;

import java.io.Serializable;

/**
 * One player of a challenge and the player's result.
 */
public interface ChallengeEntry extends Serializable {

	String getUserId();

	String getName();

	String getImageUrl();

	String getCountryCode();

	NPMatchUserStatus getStatus();

	/**
	 * @return The final score, or null when the player has none.
	 */
	Float getScore();
}
