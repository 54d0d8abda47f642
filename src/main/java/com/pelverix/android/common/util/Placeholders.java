package com.pelverix.android.common.util;

/**
 * Helper class for dealing with placeholders in a string
 */
public final class Placeholders {

	/**
	 * All allowed placeholders
	 *
	 */
	public static enum Placeholder {
		USER_NAME,
		GAME_NAME,
		TARGET_URL,
		NEXTPEER_ID
	}
	
	/**
	 * Replaces the placeholder in the given string with the given value.
	 *
	 * @param input the original string
	 * @param placeholder the placeholder name
	 * @param value the value to replace the placeholder with
	 * @return the string with the value instead of the placeholder 
	 */
	public static String replacePlaceholder(String input, Placeholder placeholder, String value) {
		// Placeholders are wrapped in percent signs, so USER_NAME matches %USER_NAME%.
		final String iPlaceholderString = "%" + placeholder.name() + "%";

		// A null value returns the input unchanged; otherwise every occurrence is replaced. A null
		// input throws.
		if (!input.contains(iPlaceholderString) || value == null) {
			return input;
		} else {
			return input.replace(iPlaceholderString, value);
		}
	}

}
