package com.pelverix.android.common.util;

/**
 * Text validation helpers.
 *
 */
public final class TextValidator {

	/**
	 * Checks whether the given text has at least 3 characters.
	 * @param email
	 * @return true if the text is at least 3 characters long
	 */
	public static boolean isLongEnough(String email) {
		// Counts chars, not code points; a null argument throws NullPointerException.
		return email.length() >= 3;
	}
}
