package com.pelverix.android.tournament;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the player asked to play: the tournament, and for a challenge its match and invited buddies.
 */
public class ChallengeRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * How the opponents are found.
	 */
	public enum ChallengeMode {
		Random,
		Buddies
	}

	public Tournament tournament;

	/**
	 * The match to join; null for a random room of the tournament.
	 */
	public Integer matchId;

	public ChallengeMode mode;

	/**
	 * The user ids of the invited buddies.
	 */
	public ArrayList<String> buddies;
}
