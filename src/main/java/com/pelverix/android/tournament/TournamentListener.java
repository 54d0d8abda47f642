package com.pelverix.android.tournament;

import com.pelverix.android.tournament2.ReleaseReason;
import com.pelverix.android.tournament2.TournamentPlayer;

import java.util.List;

/**
 * Handle the different tournament events.
 *
 */
public abstract class TournamentListener {

	/**
	 * Encountered a web service error.
	 * 
	 * @param e The exception thrown
	 */
	public void onEncounterWebServicesError(Throwable e) {
	    // Intentionally left empty.
	}
	
	/**
	 * Encountered a tabler error.
	 */
	public void onEncounterTablerError() {
		// Intentionally left empty.
	}
	
	/**
	 * Entering the tournament room
	 * 
	 * @param roomId The room ID of the tournament
	 * @param opponents List of opponents
	 */
	public void onEnterRoom(String roomId, List<TournamentPlayer> opponents) {
		// Intentionally left empty.
	}
	
	/**
	 * Received notification that a player entered your room.
	 * 
	 * @param player The player that entered your room
	 */
	public void onReceivePlayerEnteredRoom(TournamentPlayer player) {
		// Intentionally left empty.
	}
	
	/**
	 * Received notification that a player left your room
	 * 
	 * @param player The player that left your room
	 */
	public void onReceivePlayerLeftRoom(TournamentPlayer player) {
		// Intentionally left empty.
	}
	
	/**
	 * Notification that a player's type was changed.
	 * 
	 * @param oldPlayer Old player
	 * @param newPlayer New player, with updated data
	 */
	public void onReceivePlayerTypeUpdate(TournamentPlayer oldPlayer, TournamentPlayer newPlayer) {
		// Intentionally left empty.
	}

	/**
	 * This method is called when the room was locked.
	 * 
	 * @param timeLeftMs The milliseconds left until the tournament starts.
	 */
	public void onReceiveRoomLocked(int timeLeftMs) {
		// Intentionally left empty.
	}

    /**
     * This method is called when the room lock has been canceled.
     */
    public void onReceiveRoomLockCanceled() {
        // Intentionally left empty.
    }
	
	/**
	 * Notification about the random seed.
	 * 
	 * @param seed The random seed
	 */
	public void onReceiveRandomSeed(int seed) {
		// Intentionally left empty.
	}

    /**
     * This method is called when the tournament starts.
     * 
     * @param randomSeed The random seed that all players share.
     */
    public void onTournamentStart(int randomSeed) {
        // Intentionally left empty.
    }

	
	/**
	 * A tournament pulse occurred.
	 */
	public void onReceiveTournamentPulse() {
		// Intentionally left empty.
	}
	
	/**
	 * The sync server notifies the client about something that happened on the server.
	 *
	 * @param event The event that occurred.
     * @param reason The reason for that event.
	 */
	public void onFireSyncEvent(final String event, final ReleaseReason reason) {
        // Intentionally left empty.
    }
	
	/**
	 * Called when another player of the tournament sent a message over reliable channel
	 * 
	 * @param message The message sent
	 * @param player The player from who this message originated 
	 */
	public void onReceiveReliableCustomMessage(byte[] message, TournamentPlayer player) {
		// Intentionally left empty.
	}

	/**
	 * Called when another player of the tournament sent a message over unreliable channel
	 * 
	 * @param message The message sent
	 * @param player The player from who this message originated 
	 */
	public void onReceiveUnreliableCustomMessage(byte[] message, TournamentPlayer player) {
		// Intentionally left empty.		
	}

	/**
	 * The player was marked as finished.
	 */
	public void onCurrentPlayerFinished() {
		// Intentionally left empty.
	}
	
	/**
	 * This method is called after the tournament has ended.
	 */
	public void onTournamentEnd() {
		// Intentionally left empty.
	}

} // TournamentListener
