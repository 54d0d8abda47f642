package com.pelverix.android;

/**
 * Data another player of the tournament pushed to the other players.
 */
public final class NextpeerTournamentCustomMessage {

	/**
	 * The ID of the sender.
	 */
	public final String playerId;

	/**
	 * The display name of the sender.
	 */
	public final String playerName;

	/**
	 * The image URL of the sender.
	 */
	public final String playerImageUrl;

	/**
	 * The data as the sender pushed it.
	 */
	public final byte[] customMessage;

	/**
	 * Whether the sender is not a human player.
	 */
	public final boolean playerIsBot;

	public NextpeerTournamentCustomMessage(final String playerId, final String playerName, final String playerImageUrl,
			final byte[] customMessage, final boolean playerIsBot) {

		this.playerId = playerId;
		this.playerName = playerName;
		this.playerImageUrl = playerImageUrl;
		this.customMessage = customMessage;
		this.playerIsBot = playerIsBot;
	}
}
