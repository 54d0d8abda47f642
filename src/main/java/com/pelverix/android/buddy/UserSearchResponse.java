package com.pelverix.android.buddy;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the user/search answer.
 */
final class UserSearchResponse {

	@SerializedName("users")
	private List<UserSearchResult> users;

	/**
	 * Null when the answer had no list.
	 */
	public final List<UserSearchResult> getUsers() {
		return users;
	}
}
