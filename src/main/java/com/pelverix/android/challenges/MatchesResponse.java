package com.pelverix.android.challenges;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Standard format that the web service use to respond to challenge fetch
 * queries
 */
final class MatchesResponse {

	@SerializedName("matches")
	private List<MatchItem> matches;

	/**
	 * Returns challenge matches object
	 */
	public List<MatchItem> getMatches() {
		// Returns the stored list itself, which stays null if no matches were set.
		return this.matches;
	}
}
