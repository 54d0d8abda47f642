package com.pelverix.android;

/**
 * COMPILE-TIME PLACEHOLDER, not the game's listener: only the member that profile/NPUserProfile
 * calls. Delete this file when the real NextpeerListener is written.
 */
public abstract class NextpeerListener {

	public boolean onSupportsTournament(int tournamentId) {
		return true;
	}
}
