/*
 * Kinds of room update with codes 0 to 2; fromCode returns null for any other code.
 */
package com.pelverix.android.tabler.net;

enum RoomUpdateType
{
	Joined(0),
	Left(1),
	PlayerUpdated(2);
	
	private final int code;
	
	private RoomUpdateType(final int code)
	{
		this.code = code;
	}
	
	public static final RoomUpdateType fromCode(final int code)
	{
		for (final RoomUpdateType roomUpdateType : values())
		{
			if (roomUpdateType.code == code)
			{
				return roomUpdateType;
			}
		}
		
		return null;
	}
}
