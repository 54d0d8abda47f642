/*
 * Holds one challenge match as Gson maps it from a JSON object, each field filled from the key in
 * its SerializedName annotation, and exposes it through the ChallengeMatch getters. Identity rests
 * on the match id alone: equals and hashCode ignore every other field, so two records with the
 * same id count as one in a set or map.
 */
package com.pelverix.android.challenges;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

final class MatchItem implements ChallengeMatch {

	@SerializedName("id")
	private Integer matchId;

	@SerializedName("tournamentId")
	private int tournamentId;

	@SerializedName("creatorUserId")
	private String creatorUserId;

	@SerializedName("status")
	private NPMatchStatus status;

	@SerializedName("timeCreated")
	private String timeCreated;

	@SerializedName("expirationTime")
	private String expirationTime;

	@SerializedName("users")
	private List<MatchUserItem> users;

	@Override
	public Integer getMatchId() {
		return matchId;
	}

	@Override
	public int getTournamentId() {
		return tournamentId;
	}

	@Override
	public NPMatchStatus getStatus() {
		return status;
	}

	@Override
	public String getCreatedTime() {
		return timeCreated;
	}

	@Override
	public String getExpiryTime() {
		return expirationTime;
	}

	@Override
	public List<ChallengeEntry> getEntries() {
		// Builds a fresh list on each call, in the order of users, so callers can change it
		// without touching this match.
		final List<ChallengeEntry> result = new ArrayList<ChallengeEntry>();
		for (final MatchUserItem userItem : users) {
			result.add(userItem);
		}

		return result;
	}

	@Override
	public int hashCode() {
		final int prime       = 31;
		final int result      = 1;
		final int matchIdHash = (null == this.matchId) ? 0 : this.matchId.hashCode();
		// With prime 31 and result 1, id 7 gives 31 + 7 = 38, and a null id gives 31.
		return (prime * result) + matchIdHash;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (this.getClass() != obj.getClass()) {
			return false;
		}

		final MatchItem other = (MatchItem) obj;
		if (this.matchId == null) {
			if (other.matchId != null) {
				return false;
			}
		} else if (!this.matchId.equals(other.matchId)) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return "NPMatchItem [mId=" + matchId + ", mTournamentId=" + tournamentId + ", mCreatorUserId=" + creatorUserId + ", mStatus=" + status + ", mTimeCreated=" +
				timeCreated + ", mExpirationTime=" + expirationTime +
				", mUsers=" + users + "]";
	}
}
