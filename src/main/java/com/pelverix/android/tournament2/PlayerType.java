package com.pelverix.android.tournament2;

/**
 * An enum that represents the type of player
 */
public enum PlayerType {
	/**
	 * Represent a human player
	 */
	Human(0),
	/**
	 * Represent a bot player
	 */
	Bot(1),
	/**
	 * Represent a ghost player
	 */
	Ghost(2),
	/**
	 * Represent a match stub player
	 */
	MatchStub(3);

	private final int code;

	private PlayerType(final int code) {
		this.code = code;
	}

	/**
	 * Gets the PlayerType from the given code
	 * 
	 * @param code
	 *            The given code
	 * @return The PlayerType from the code
	 */
	public static PlayerType fromCode(final int code) {
		// Returns null for any code outside 0 to 3. isAi would then treat such a player as AI.
		for (final PlayerType pt : values()) {
			if (pt.code == code) {
				return pt;
			}
		}
		return null;
	}
}
