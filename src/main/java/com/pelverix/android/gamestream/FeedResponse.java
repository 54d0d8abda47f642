/*
 * Holds one parsed page of a feed as Gson fills it by the serialized names: the posts, optional
 * settings, and a position string that FeedStream sends with its next fetch. Equality and hash
 * code use only the position, so two pages with the same position but different posts count as
 * equal.
 */
package com.pelverix.android.gamestream;

import com.google.gson.annotations.SerializedName;

import java.util.List;

final class FeedResponse {
	@SerializedName("posts")
	private List<Post> posts;
	
	@SerializedName("settings")
	private FeedSettings settings;
	
	@SerializedName("position")
	private String position;
	
	public FeedResponse () {
	}

	public final List<Post> getPosts() {
		return posts;
	}

	public final FeedSettings getSettings() {
		return settings;
	}

	final public String getPosition() {
		return position;
	}

	@Override
	final public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((position == null) ? 0 : position.hashCode());
		return result;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final FeedResponse other = (FeedResponse) obj;
		if (position == null) {
			if (other.position != null)
				return false;
		} else if (!position.equals(other.position))
			return false;
		return true;
	}

	@Override
	public final String toString() {
		// Posts and settings print through their own toString, and any null field prints as
		// "null".
		final StringBuilder sb = new StringBuilder("NPFeedResponse [Posts=");
		sb.append(this.posts).append(",Settings= ");
		sb.append(this.settings).append(", Position= ");
		sb.append(this.position).append("]");
		return sb.toString();
	}
	
}
