package com.pelverix.android.tournament2;

/**
 * Enum representing player states inside tournament
 */
public enum PlayerState {

	/**
	 * Represents a player that is in play
	 */
	InPlay(0),

	/**
	 * Represents a player that has finished his game
	 */
	Finished(1),

	/**
	 * Represents a player that was exiled by the game
	 */
	Forfeit(2),

	/**
	 * Represents a player that voluntarily dismissed himself from the game
	 */
	Quit(3),

	/**
	 * Represents a player that hasn't started yet
	 */
	NotStarted(4);

	/**
	 * Codes are explicit, not ordinals, so constants can be reordered without changing them.
	 */
	private int code;

	private PlayerState(final int code) {
		this.code = code;
	}

	/**
	 * @return The code associated to that enum value.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Gets the PlayerState from the given code
	 * 
	 * @param code
	 *            The given code
	 * @return The PlayerState from the code
	 */
	public static PlayerState fromCode(final int code) {
		// Returns null for any code outside 0 to 4, so callers must handle null.
		for (final PlayerState ps : values()) {
			if (ps.code == code) {
				return ps;
			}
		}
		return null;
	}
}
