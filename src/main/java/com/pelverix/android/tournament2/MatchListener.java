package com.pelverix.android.tournament2;

import java.util.List;

/**
 * any Class that wants to be notified of various tournament/matchup events can
 * implement this interface, as an alternative to setting up broadcast
 * receivers.
 */
public interface MatchListener {

	/**
	 * This event is fired when a match starts.
	 */
	void onStart();

	/**
	 * Sent when the match has ended.
	 */
	void onEnd();

	/**
	 * Sent when the tournament resets.
	 */
	void onReset();

	/**
	 * Gives the user the current tournament players in order to use it in
	 * update scores and send data methods.
	 * 
	 * @param tournamentId
	 *            the tournament id
	 * @param players
	 *            complete list of players tournament participate
	 */
	void onRoundPlayers(String tournamentId, List<TournamentPlayer> players);

	/**
	 * Sent after a player connected to tournament
	 * 
	 * @param player
	 *            The player who connected to the tournament
	 */
	void onPlayerJoined(TournamentPlayer player);

	/**
	 * Sent after a player disconnected from tournament
	 * 
	 * @param player
	 *            The player who disconnected from the tournament
	 */
	void onPlayerLeft(TournamentPlayer player);

	/**
	 * Sent during game countdown until all players connected or time out,
	 * whatever happens first
	 * 
	 * @param seconds
	 *            number of seconds left to wait for other players
	 */
	void onCountdown(int seconds);

	/**
	 * This event is fired when the match is paused.
	 */
	void onPause();

	/**
	 * Sent during game to notify about time left
	 * 
	 * @param seconds
	 *            number of seconds left in current round
	 */
	void onTimeLeft(int seconds);

	/**
	 * This event is fired when the match is resumed.
	 */
	void onResume();

	/**
	 * This event is fired when the match is aborted.
	 */
	void onAbort();

	/**
	 * Sent to indicate that these players have joined the current game.
	 * 
	 * @param players
	 *            list of players that joining the game.
	 */
	void onPlayersJoined(List<TournamentPlayer> players);

	/**
	 * Sent to indicate that the current user has received data from another player.
	 * @param data
	 *            the data being sent
	 * @param senderId
	 *            the user id of the sender
	 */
	void onDataReceived(byte[] data, String senderId);

	/**
	 * Sent when our listener successfully sent data to the Nextpeer platform.
	 * 
	 * @param data
	 *            the data that was sent.
	 * @param recipientId
	 *            Can be empty (sent to all) or an id of the single recipient of the message sent.
	 */
	void onDataSent(byte[] data, String recipientId);

	/**
	 * Sent upon user request. Contains aggregated scores.
	 * 
	 * @param playerUpdates
	 *            list of updated player objects
	 */
	void onScoresUpdated(List<PlayerUpdate> playerUpdates);

	/**
	 * Sent to indicate that the round is over.
	 * 
	 * @param roundId
	 *            the id of the round that ended
	 * @param reason
	 *            the reason why the round ended.
	 */
	void onRoundOver(String roundId, ReleaseReason reason);

	/**
	 * Sent when a player updates his details.
	 * 
	 * @param player
	 *            The new details of the player.
	 */
	void onPlayerUpdated(TournamentPlayer player);
}
