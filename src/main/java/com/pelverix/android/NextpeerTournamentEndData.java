package com.pelverix.android;

import java.util.List;

/**
 * What the game learns when a tournament ends.
 */
public final class NextpeerTournamentEndData {

	public final int tournamentId;

	/**
	 * The player running the game.
	 */
	public final NextpeerTournamentPlayer currentPlayer;

	/**
	 * The other players of the tournament.
	 */
	public final List<NextpeerTournamentPlayer> opponents;

	/**
	 * The number of players, the current one included.
	 */
	public final int numberOfPlayers;

	public NextpeerTournamentEndData(final int tournamentId, final NextpeerTournamentPlayer currentPlayer,
			final List<NextpeerTournamentPlayer> opponents, final int numberOfPlayers) {

		this.tournamentId = tournamentId;
		this.currentPlayer = currentPlayer;
		this.opponents = opponents;
		this.numberOfPlayers = numberOfPlayers;
	}

	@Override
	public String toString() {
		return "NextpeerTournamentEndData [tournamentId=" + tournamentId + ", currentPlayer=" + currentPlayer
				+ ", opponents=" + opponents + ", numberOfPlayers=" + numberOfPlayers + "]";
	}
}
