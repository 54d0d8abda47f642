package com.pelverix.android.common.util;

/**
 * Text validation helpers.
 *
 */
public final class TextValidator {

	/**
	 * The longest player name accepted.
	 */
	public static final int MAX_NAME_LENGTH = 20;

	/**
	 * Checks whether the given text has at least 3 characters.
	 * @param text
	 * @return true if the text is at least 3 characters long
	 */
	public static boolean isLongEnough(String text) {
		// Counts chars, not code points; a null argument throws NullPointerException.
		return text.length() >= 3;
	}

	/**
	 * Checks whether the given text can be a player name: 3 to {@link #MAX_NAME_LENGTH}
	 * characters.
	 * @param name
	 * @return true if the name has an accepted length; false for null
	 */
	public static boolean isNameValid(String name) {
		return name != null && isLongEnough(name) && name.length() <= MAX_NAME_LENGTH;
	}
}
