package com.pelverix.android;

/**
 * The game's side of the SDK: the SDK calls these methods on the main thread. Every method does
 * nothing by default; override the ones the game needs.
 */
public abstract class NextpeerListener {

	/**
	 * The dashboard was shown.
	 */
	public void onNextpeerAppear() {
		// Intentionally left empty.
	}

	/**
	 * The dashboard was closed.
	 */
	public void onNextpeerDisappear() {
		// Intentionally left empty.
	}

	/**
	 * The player left the dashboard to go back to the game.
	 */
	public void onNextpeerReturnToGame() {
		// Intentionally left empty.
	}

	/**
	 * A tournament started: the game should start playing it.
	 * 
	 * @param startData The tournament and its players
	 */
	public void onTournamentStart(NextpeerTournamentStartData startData) {
		// Intentionally left empty.
	}

	/**
	 * The tournament ended for every player.
	 * 
	 * @param endData The tournament and its players
	 */
	public void onTournamentEnd(NextpeerTournamentEndData endData) {
		// Intentionally left empty.
	}

	/**
	 * The scores and states of the players changed.
	 * 
	 * @param tournamentStatus Every player's result so far
	 */
	public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo tournamentStatus) {
		// Intentionally left empty.
	}

	/**
	 * Another player pushed data over the reliable channel.
	 * 
	 * @param message The data and its sender
	 */
	public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
		// Intentionally left empty.
	}

	/**
	 * Another player pushed data over the unreliable channel.
	 * 
	 * @param message The data and its sender
	 */
	public void onReceiveUnreliableTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
		// Intentionally left empty.
	}

	/**
	 * A synchronized event the game registered to fired.
	 * 
	 * @param eventName The name the game registered
	 * @param fireReason Why it fired
	 */
	public void onReceiveSynchronizedEvent(String eventName, NextpeerSynchronizedEventFire fireReason) {
		// Intentionally left empty.
	}

	/**
	 * Asks whether the game can play a tournament. Tournaments the game refuses are not offered.
	 * 
	 * @param tournamentId The tournament's id
	 * @return true (the default) when the game supports it
	 */
	public boolean onSupportsTournament(int tournamentId) {
		return true;
	}

	/**
	 * The text shown when the player picks a tournament the game does not support.
	 * 
	 * @param tournamentPublicId The tournament's public id
	 * @return The text, or null (the default) for the SDK's own text
	 */
	public String onNotSupportsTournamentMessageWithId(String tournamentPublicId) {
		return null;
	}
}
