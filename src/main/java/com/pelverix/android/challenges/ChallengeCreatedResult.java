package com.pelverix.android.challenges;

/**
 * The id of a match that the web service has just created.
 */
public final class ChallengeCreatedResult implements ChallengeResponse<Integer> {

	private final String matchId;

	public ChallengeCreatedResult(String matchId) {
		this.matchId = matchId;
	}

	/**
	 * @return The match id as the number the tournament connect request takes.
	 */
	public Integer getMatchId() {
		return Integer.valueOf(matchId);
	}
}
