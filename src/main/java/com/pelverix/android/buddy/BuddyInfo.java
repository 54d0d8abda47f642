package com.pelverix.android.buddy;

import com.google.gson.annotations.SerializedName;

/**
 * A buddy of a user, or the user behind a buddy request.
 */
public final class BuddyInfo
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
	 * Set for the buddies listed before the others.
	 */
	@SerializedName("isPriority")
	private boolean priority;

	/**
	 * Set while the user has not yet seen that this buddy approved the user's request.
	 */
	@SerializedName("isApproved")
	private boolean approved;

	public BuddyInfo(String userId, String name, String countryCode, String imageUrl)
	{
		this.userId = userId;
		this.name = name;
		this.countryCode = countryCode;
		this.imageUrl = imageUrl;
	}

	public final String getUserId()
	{
		return userId;
	}

	public final String getName()
	{
		return name;
	}

	public final String getCountryCode()
	{
		return countryCode;
	}

	public final String getImageUrl()
	{
		return imageUrl;
	}

	public final boolean isPriority()
	{
		return priority;
	}

	public final boolean isApproved()
	{
		return approved;
	}

	/**
	 * Hashes only userId, to agree with equals.
	 */
	@Override
	public final int hashCode()
	{
		return 31 + ((this.userId == null) ? 0 : this.userId.hashCode());
	}

	/**
	 * Infos are equal when their userIds are, whatever the other fields hold.
	 */
	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof BuddyInfo))
			return false;
		String otherId = ((BuddyInfo)obj).userId;
		return (this.userId == null) ? (otherId == null) : this.userId.equals(otherId);
	}
}
