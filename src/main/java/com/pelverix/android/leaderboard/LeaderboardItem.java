package com.pelverix.android.leaderboard;

/**
 * One row of a leaderboard.
 */
public interface LeaderboardItem {

	public String getUserId();

	public String getUserName();

	public String getImageUrl();

	public float getScore();

	public int getPosition();
}
