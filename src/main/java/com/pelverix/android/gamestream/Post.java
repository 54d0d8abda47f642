/*
 * Represents one feed post as Gson deserializes it, plus mutable like state and a lazily assigned
 * local id. Equality and hash code depend only on the server id, so a re-fetched copy of the same
 * post equals the old one even if its likes or text differ. Like state changes only through
 * updateLikeState, which GeneralStream.likePost calls with the server's reply.
 */
package com.pelverix.android.gamestream;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.common.NPAdObjectType;

import java.util.List;

final public class Post{
    /**
     * A counter shared by all posts for local ids; the first id handed out is 1.
     */
    private static long nextId = 0;
	@SerializedName("type")
	private NPAdObjectType type;
	
	@SerializedName("id")
	private String postId;
	
	@SerializedName("userId")
	private String userId;
	
	@SerializedName("gameId")
	private int gameId;
	
	@SerializedName("title")
	private String title;

	@SerializedName("titleImageUrl")
	private String titleImageUrl;

	@SerializedName("creationTimestamp")
	private String creationTimestamp;
	
	@SerializedName("likesCount")
	private int likesCount;
	
	/**
	 * Kept as the raw int the server sent, and set to exactly 0 or 1 by updateLikeState.
	 */
	@SerializedName("isLiked")
	private int liked;

	@SerializedName("text")
	private String text;
	
	@SerializedName("imageUrl")
	private String imageUrl;

	@SerializedName("buttonActions")
	private List<ButtonAction> buttonActions;
	  
    /**
     * Zero means no local id has been assigned yet.
     */
    private long localId;
	
	public Post() {
	}

	final public NPAdObjectType getType() {
		return type;
	}

	final public String getPostId() {
		return postId;
	}

	final public String getUserId() {
		return userId;
	}

	final public String getTitle() {
		return title;
	}

	final public String getTitleImageUrl() {
		return titleImageUrl;
	}

	final public String getCreationTimestamp() {
		return creationTimestamp;
	}

	final public int getLikesCount() {
		return likesCount;
	}

    final public int getLiked() {
        return liked;
    }

    final public String getText() {
		return text;
	}

	final public String getImageUrl() {
		return imageUrl;
	}

	final public List<ButtonAction> getButtonActions() {
		return buttonActions;
	}
	
    /** @return a local ID for the post instance */
    final public long getLocalId() {
        // Example: on a new post with nextId at 4, the first call sets localId to 5, and later
        // calls keep returning 5. Two objects for the same server post get different local ids.
        if (this.localId == 0) {
            this.localId = ++nextId;
        }
        
        return this.localId;
    }
	
	/**
	 * Both values are overwritten as given, with no check against the current count.
	 */
	final public void updateLikeState(final boolean isLiked, final int likesCount) {
	    this.liked = isLiked? 1 : 0;
	    this.likesCount = likesCount;
	}
	
	@Override
	final public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((postId == null) ? 0 : postId.hashCode());
		return result;
	}

	@Override
	final public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Post other = (Post) obj;
		if (postId == null) {
			if (other.postId != null)
				return false;
		} else if (!postId.equals(other.postId))
			return false;
		return true;
	}

	@Override
	 final public String toString() {
		 // Prints the id, type, game and user only; text and URLs are left out.
		 return new StringBuilder("NPPostItem [PoatId=").append(postId)
			      .append(", postType=").append(type)
			      .append(", gameId=").append(gameId)
			      .append(", playerId=").append(userId).append("]")
			      .toString();
	 }

	/**
	 * A button shown under a post: what it does and its label.
	 */
	public static final class ButtonAction {
		@SerializedName("type")
		private NPStreamActionType type;

		@SerializedName("text")
		private String text;

		public final NPStreamActionType getType() {
			return type;
		}

		public final String getText() {
			return text;
		}
	}
	
}
