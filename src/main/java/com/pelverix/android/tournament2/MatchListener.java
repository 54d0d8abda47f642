package com.pelverix.android.tournament2;

import java.util.List;

/**
 * any Class that wants to be notified of various tournament/matchup events can
 * implement this interface, as an alternative to setting up broadcast
 * receivers.
 */
public interface MatchListener {

	/**
	 * This event is fired when the connection to the tabler server is established.
	 */
	void onConnected();

	/**
	 * Sent when the connection failed, or the server sent an error or a message that could not be
	 * read.
	 */
	void onError();

	/**
	 * Sent when a read from the server timed out.
	 */
	void onTimeout();

	/**
	 * Gives the user the room and its current players in order to use them in
	 * update scores and send data methods.
	 * 
	 * @param roomId
	 *            the room id
	 * @param players
	 *            complete list of players in the room
	 */
	void onEnterRoom(String roomId, List<TournamentPlayer> players);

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
	 * Sent when the room is locked and the countdown to the game starts.
	 * 
	 * @param timeLeftMs
	 *            milliseconds left until the game starts
	 */
	void onRoomLocked(int timeLeftMs);

	/**
	 * This event is fired when the room lock is canceled.
	 */
	void onRoomLockCanceled();

	/**
	 * Sent with the random seed that all players of the game share.
	 * 
	 * @param seed
	 *            the random seed
	 */
	void onRandomSeed(int seed);

	/**
	 * This event is fired when the game starts.
	 */
	void onGameStarted();

	/**
	 * This event is fired after the current player reported finishing.
	 */
	void onCurrentPlayerFinished();

	/**
	 * Sent to indicate that the game is over.
	 * 
	 * @param results
	 *            list of the players with their results.
	 */
	void onGameFinished(List<TournamentPlayer> results);

	/**
	 * Sent to indicate that the current user has received data from another player.
	 * @param data
	 *            the data being sent
	 * @param senderId
	 *            the user id of the sender
	 */
	void onDataReceived(byte[] data, String senderId);

	/**
	 * Sent to indicate that the current user has received data from another player over UDP.
	 * 
	 * @param data
	 *            the data being sent
	 * @param senderId
	 *            the user id of the sender
	 */
	void onUnreliableDataReceived(byte[] data, String senderId);

	/**
	 * Sent upon user request. Contains aggregated scores.
	 * 
	 * @param playerUpdates
	 *            list of updated player objects
	 */
	void onScoresUpdated(List<PlayerUpdate> playerUpdates);

	/**
	 * Sent to indicate that a synchronized event fired.
	 * 
	 * @param eventName
	 *            the name of the event that fired
	 * @param reason
	 *            the reason why the event fired.
	 */
	void onSyncEventFired(String eventName, ReleaseReason reason);

	/**
	 * Sent when a player updates his details.
	 * 
	 * @param player
	 *            The new details of the player.
	 */
	void onPlayerUpdated(TournamentPlayer player);
}
