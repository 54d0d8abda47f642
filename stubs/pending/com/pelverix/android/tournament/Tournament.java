package com.pelverix.android.tournament;

/**
 * COMPILE-TIME PLACEHOLDER, not the tournament type: only the member that profile/NPUserProfile
 * calls. Delete this file when the real tournament/Tournament is written.
 */
public final class Tournament {

	private int id;

	public int getId() {
		return id;
	}
}
