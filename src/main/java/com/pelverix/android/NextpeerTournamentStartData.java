package com.pelverix.android;

import java.util.List;

/**
 * What the game learns when a tournament starts.
 */
public final class NextpeerTournamentStartData {

	public final int tournamentId;

	public final String tournamentName;

	/**
	 * The random seed that the server gave all the players of the tournament.
	 */
	public final int tournamentRandomSeed;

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

	public NextpeerTournamentStartData(final int tournamentId, final String tournamentName,
			final int tournamentRandomSeed, final NextpeerTournamentPlayer currentPlayer,
			final List<NextpeerTournamentPlayer> opponents, final int numberOfPlayers) {

		this.tournamentId = tournamentId;
		this.tournamentName = tournamentName;
		this.tournamentRandomSeed = tournamentRandomSeed;
		this.currentPlayer = currentPlayer;
		this.opponents = opponents;
		this.numberOfPlayers = numberOfPlayers;
	}

	@Override
	public String toString() {
		return "NextpeerTournamentStartData [tournamentId=" + tournamentId + ", tournamentName=" + tournamentName
				+ ", tournamentRandomSeed=" + tournamentRandomSeed + ", currentPlayer=" + currentPlayer + ", opponents=" + opponents + ", numberOfPlayers=" + numberOfPlayers + "]";
	}
}
