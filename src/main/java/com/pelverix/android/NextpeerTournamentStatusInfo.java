/*
 * Holds every player's result of a tournament, copied once in the constructor and sorted by
 * descending score into a read-only list.
 */
package com.pelverix.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The status of every player of the running tournament.
 */
public final class NextpeerTournamentStatusInfo {

	/**
	 * The players' results, the highest score first.
	 */
	public final List<NextpeerTournamentPlayerResult> sortedResults;

	public NextpeerTournamentStatusInfo(final List<NextpeerTournamentPlayerResult> results) {

		// Sorting a copy leaves the caller's list in its own order.
		final List<NextpeerTournamentPlayerResult> sorted = new ArrayList<NextpeerTournamentPlayerResult>(results);
		Collections.sort(sorted, new Comparator<NextpeerTournamentPlayerResult>() {
			@Override
			public int compare(NextpeerTournamentPlayerResult first, NextpeerTournamentPlayerResult second) {
				// Descending order; ties keep input order because Collections.sort is stable.
				// Example: scores 500, 900, 500 become 900, 500, 500.
				return second.score < first.score ? -1 : (second.score == first.score ? 0 : 1);
			}
		});
		// Wrapping the private copy means nobody holding sortedResults can reorder or change it.
		this.sortedResults = Collections.unmodifiableList(sorted);
	}

	@Override
	public String toString() {
		return "NextpeerTournamentStatusInfo [sortedResults=" + sortedResults + "]";
	}
}
