/*
 * Gson-mapped buddy request that holds the raw open-timestamp string and the requesting user's
 * details. equals compares both fields, while hashCode uses only details; equal objects therefore
 * still share a hash.
 */
package com.pelverix.android.buddy;

public final class BuddyRequest {
	
	@com.google.gson.annotations.SerializedName("openTimestamp")
	private String openedAt;
	
	@com.google.gson.annotations.SerializedName("userDetails")
	private BuddyInfo details;
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((details == null) ? 0 : details.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BuddyRequest other = (BuddyRequest) obj;
		if (openedAt == null) {
			if (other.openedAt != null)
				return false;
		} else if (!openedAt.equals(other.openedAt))
			return false;
		if (details == null) {
			if (other.details != null)
				return false;
		} else if (!details.equals(other.details))
			return false;
		return true;
	}

	public final Long getOpenedAt() {
		// Parses the string on every call. A null or non-decimal value throws
		// NumberFormatException.
		return Long.parseLong(openedAt);
	}
	
	public final BuddyInfo getDetails() {
		return details;
	}
	
	
}
