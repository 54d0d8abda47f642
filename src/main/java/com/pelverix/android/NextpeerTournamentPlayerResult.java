package com.pelverix.android;

/**
 * The status of one player in a tournament.
 */
public final class NextpeerTournamentPlayerResult {

	public final NextpeerTournamentPlayer player;

	/**
	 * Whether the player is still playing.
	 */
	public final boolean isStillPlaying;

	/**
	 * Whether the player forfeited the tournament.
	 */
	public final boolean didForfeit;

	/**
	 * The last score the player reported.
	 */
	public final int score;

	public NextpeerTournamentPlayerResult(final NextpeerTournamentPlayer player, final boolean isStillPlaying,
			final boolean didForfeit, final int score) {

		this.player = player;
		this.isStillPlaying = isStillPlaying;
		this.didForfeit = didForfeit;
		this.score = score;
	}

	@Override
	public String toString() {
		return "NextpeerTournamentPlayerResult [player=" + player + ", isStillPlaying=" + isStillPlaying
				+ ", didForfeit=" + didForfeit + ", score=" + score + "]";
	}
}
