package com.pelverix.android.challenges;

import java.util.List;

/**
 * The user's matches, as MatchManager reports them after a fetch or from its cache.
 */
public final class MatchListResponse implements ChallengeResponse<List<ChallengeMatch>> {

	private final List<ChallengeMatch> matches;

	public MatchListResponse(List<ChallengeMatch> matches) {
		this.matches = matches;
	}

	/**
	 * @return The matches, in the order the web service sent them.
	 */
	public List<ChallengeMatch> getMatches() {
		return matches;
	}
}
