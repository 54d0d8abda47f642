/*
 * Gson fills the list from the answer's "entries" array, and leaves it null when the answer has
 * none.
 */
package com.pelverix.android.leaderboard;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Json data of a leaderboard/fetch answer.
 */
public final class LeaderboardResponse {

	@SerializedName("entries")
	private List<LeaderboardEntry> entries;

	public List<LeaderboardEntry> getEntries() {
		return entries;
	}
}
