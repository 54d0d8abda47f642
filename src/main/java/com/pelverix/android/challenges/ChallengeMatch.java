package com.pelverix.android.challenges;

import java.io.Serializable;
import java.util.List;

/**
 * A challenge (match) between the user and other players. Times are seconds since the epoch.
 */
public interface ChallengeMatch extends Serializable {

	Integer getMatchId();

	int getTournamentId();

	NPMatchStatus getStatus();

	String getCreatedTime();

	String getExpiryTime();

	/**
	 * @return One entry per invited player, the creator included.
	 */
	List<ChallengeEntry> getEntries();
}
