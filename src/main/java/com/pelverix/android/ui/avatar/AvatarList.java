package com.pelverix.android.ui.avatar;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of user/list-avatars: the stock avatars.
 */
final class AvatarList {

	@SerializedName("avatars")
	private List<Avatar> avatars;

	/**
	 * @return The avatars; empty when the answer had none.
	 */
	List<Avatar> getAvatars() {
		return (avatars == null) ? new ArrayList<Avatar>() : avatars;
	}
}
