package com.pelverix.android.buddy;

import com.google.gson.annotations.SerializedName;

/**
 * A user found by a search
 */
public final class UserSearchResult
{
	@SerializedName("userId")
	private String userId;

	@SerializedName("name")
	private String name;

	@SerializedName("countryCode")
	private String countryCode;
	
	@SerializedName("imageUrl")
	private String imageUrl;

	/**
	 * Get buddy's user ID
	 *
	 * @return user ID
	 */
	public final String getUserId()
	{
		return userId;
	}

	/**
	 * Get buddy's name
	 *
	 * @return name
	 */
	public final String getName()
	{
		return name;
	}

	/**
	 * Get buddy's country code
	 *
	 * @return country code
	 */
	public final String getCountryCode()
	{
		return countryCode;
	}
	
	/**
	 * Get buddy's image URL
	 *
	 * @return image URL
	 */
	public final String getImageUrl()
	{
		return imageUrl;
	}
	
	/**
	 * Hashes only userId, to agree with equals. A null userId hashes to 31.
	 */
	@Override
	public final int hashCode()
	{
		return 31 + ((this.userId == null) ? 0 : this.userId.hashCode());
	}

	/**
	 * Items are equal only when the classes match and the userIds match exactly, case included.
	 * Two null userIds count as equal, and name, country and image are ignored.
	 */
	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		UserSearchResult other = (UserSearchResult)obj;
		if (this.userId == null)
		{
			if (other.userId != null)
				return false;
		}
		else if (!this.userId.equals(other.userId))
			return false;
		return true;
	}

	@Override
	public final String toString()
	{
		return String.format("NPBuddyItem [userId=%s, name=%s, country=%s]",
			new Object[] { this.userId, this.name, this.countryCode });
	}
}
