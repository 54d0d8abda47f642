package com.pelverix.android.buddy;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the buddy/list-buddies and buddy/list-buddies-user answers.
 */
final class BuddyListResponse {

	@SerializedName("buddies")
	private List<BuddyInfo> buddies;

	/**
	 * Null when the answer had no list.
	 */
	public final List<BuddyInfo> getBuddies() {
		return buddies;
	}
}
