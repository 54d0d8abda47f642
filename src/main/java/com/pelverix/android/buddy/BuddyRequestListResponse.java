package com.pelverix.android.buddy;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the buddy/list-incoming-requests and buddy/list-sent-requests answers.
 */
final class BuddyRequestListResponse {

	@SerializedName("requests")
	private List<BuddyRequest> requests;

	/**
	 * Null when the answer had no list.
	 */
	public final List<BuddyRequest> getRequests() {
		return requests;
	}
}
