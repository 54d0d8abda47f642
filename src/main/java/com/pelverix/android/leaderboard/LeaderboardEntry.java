package com.pelverix.android.leaderboard;

/**
 * Json data representing a single leaderboard entry, received from backend.
 *
 */
public final class LeaderboardEntry implements LeaderboardItem {
	
	/**
	 * No field is assigned inside this class, so each getter returns the field's default, null or
	 * zero, unless the field is set from outside.
	 */
	@com.google.gson.annotations.SerializedName("userId")
	private String userId;
	
	@com.google.gson.annotations.SerializedName("userName")
	private String userName;
	
	@com.google.gson.annotations.SerializedName("imageUrl")
	private String imageUrl;
	
	/**
	 * A float holds integers exactly only up to 2^24 (16,777,216); larger scores may lose
	 * precision.
	 */
	@com.google.gson.annotations.SerializedName("score")
	private float score;
	
	@com.google.gson.annotations.SerializedName("position")
	private int position;

	/**
	 * Id user.
	 */
	public final String getUserId() {
		return userId;
	}

	/**
	 * User name.
	 */
	public final String getUserName() {
		return userName;
	}

	/**
	 * User image URL.
	 */
	public final String getImageUrl() {
		return imageUrl;
	}
	
	/**
	 * Achieved score.
	 */
	public final float getScore() {
		return score;		
	}
	
	/**
	 * Position.
	 */
	public final int getPosition() {
		return position;
	}
}
