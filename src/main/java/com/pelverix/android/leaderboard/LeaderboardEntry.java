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
	@com.c.a.a.ac(a = "userId")
	private String userId;
	
	@com.c.a.a.ac(a = "userName")
	private String userName;
	
	@com.c.a.a.ac(a = "imageUrl")
	private String imageUrl;
	
	/**
	 * A float holds integers exactly only up to 2^24 (16,777,216); larger scores may lose
	 * precision.
	 */
	@com.c.a.a.ac(a = "score")
	private float score;
	
	@com.c.a.a.ac(a = "position")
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
