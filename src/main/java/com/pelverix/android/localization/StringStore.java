package com.pelverix.android.localization;

import java.util.Map;

/**
 * An abstraction of the localization storage medium.
 */
public interface StringStore {
	/**
	 * Load the strings - a union of the baseline with fallbacks, and previously downloaded strings.
	 * 
	 * @return The strings.
	 */
	public Map<String, String> loadStrings();

	/**
	 * Save new strings.
	 * 
	 * @param newStrings
	 *            The new strings.
	 */
	public void saveStrings(Map<String, String> newStrings);

	/**
	 * Load the countries - a union of the baseline with fallbacks, and previously downloaded countries.
	 * 
	 * @return The countries.
	 */
	public Map<String, String> loadCountries();

	/**
	 * Save new countries.
	 * 
	 * @param newCountries
	 *            The new countries.
	 */
	public void saveCountries(Map<String, String> newCountries);
}
