package com.pelverix.android;

/**
 * Settings a game may give to change how the SDK behaves during a tournament. Every field starts
 * with a default, so a settings object made with the no-argument constructor can be used as is.
 */
public class NextpeerSettings {

	/**
	 * Where the in-game ranking display is placed over the game.
	 */
	public enum NextpeerRankingDisplayPosition {
		TOP, BOTTOM, TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT, LEFT, RIGHT
	}

	/**
	 * How the in-game ranking display looks: the player's rank alone, or a list of the ranks around it.
	 */
	public enum NextpeerRankingDisplayStyle {
		SOLO, LIST
	}

	/**
	 * How the ranks of the list style are lined up.
	 */
	public enum NextpeerRankingDisplayAlignment {
		HORIZONTAL, VERTICAL
	}

	/**
	 * The position of the in-game ranking display. Defaults to the top of the screen.
	 */
	public NextpeerRankingDisplayPosition inGameNotificationPosition = NextpeerRankingDisplayPosition.TOP;

	/**
	 * The style of the in-game ranking display. Defaults to the list.
	 */
	public NextpeerRankingDisplayStyle inGameNotificationStyle = NextpeerRankingDisplayStyle.LIST;

	/**
	 * The alignment of the list style. Defaults to horizontal.
	 */
	public NextpeerRankingDisplayAlignment inGameNotificationAlignment = NextpeerRankingDisplayAlignment.HORIZONTAL;
}
