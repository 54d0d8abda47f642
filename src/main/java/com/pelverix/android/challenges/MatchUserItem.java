/*
 * Holds one user's entry in a match as Gson maps it from JSON, and returns it through the
 * ChallengeEntry getters. Only userId decides equality and hashing; playTime is read in but only
 * shown by toString.
 */
package com.pelverix.android.challenges;

import com.google.gson.annotations.SerializedName;

/**
 * A user taking part in a match.
 */
public final class MatchUserItem implements ChallengeEntry {

	@SerializedName("userId")
	private String userId;

	@SerializedName("name")
	private String name;

	@SerializedName("imageUrl")
	private String imageUrl;

	@SerializedName("countryCode")
	private String countryCode;

	@SerializedName("status")
	private NPMatchUserStatus status;

	@SerializedName("playTime")
	private String playTime;

	/**
	 * Boxed so a missing score stays null; getScore returns it as is.
	 */
	@SerializedName("finalScore")
	private Float finalScore;

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public String getCountryCode() {
		return countryCode;
	}

	@Override
	public NPMatchUserStatus getStatus() {
		return status;
	}

	@Override
	public Float getScore() {
		return finalScore;
	}

	@Override
	public int hashCode() {
		final int prime      = 31;
		final int result     = 1;
		final int userIdHash = (null == this.userId) ? 0 : this.userId.hashCode();
		// A userId whose String hash is h gives 31 + h; a null userId gives 31.
		return (prime * result) + userIdHash;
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
		final MatchUserItem other = (MatchUserItem) obj;
		// Two entries that both have a null userId are equal to each other.
		if (this.userId == null) {
			if (other.userId != null) {
				return false;
			}
		} else if (!this.userId.equals(other.userId)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "NPMatchUserItem [mUserId=" + userId + ", mName=" + name + ", mImageUrl=" + imageUrl + ", mCountryCode=" + countryCode + ", mStatus=" + status +
				", mPlayTime=" + playTime +
				", mFinalScore=" + finalScore + "]";
	}
}
