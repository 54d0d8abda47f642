/*
 * Gson fills the id and URL of one stock avatar; either stays null when the answer lacks it.
 */
package com.pelverix.android.ui.avatar;

import com.google.gson.annotations.SerializedName;

/**
 * One stock avatar of user/list-avatars.
 */
final class Avatar {

	@SerializedName("id")
	private String id;

	@SerializedName("url")
	private String url;

	String getId() {
		return id;
	}

	String getUrl() {
		return url;
	}
}
