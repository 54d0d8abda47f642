/*
 * Message types of the tabler protocol, each tied to the int code written into a message header;
 * fromCode scans all constants in turn and returns null for a code with no constant, such as 300.
 */
package com.pelverix.android.tabler.net;

enum MessageType
{
	Connect(100),
	RoomDetails(101),
	RoomUpdate(102),
	RoomLocked(103),
	RoomLockCanceled(104),
	RandomSeedSet(105),
	GameStarted(106),
	
	UserTCPBroadcast(200),
	ScoreUpdate(201),
	RecordingControl(202),
	RoomPulse(203),
	UserFinishedPlaying(204),
	SyncEventRegister(205),
	SyncEventFired(206),
	SyncEventAck(207),
	GameFinished(208),
	
	Error(1000),
	HeartBeat(1001);
	
	private final int code;
	
	private MessageType(final int code)
	{
		this.code = code;
	}
	
	public final int getCode()
	{
		return this.code;
	}
	
	public static MessageType fromCode(final int code)
	{
		for (final MessageType messageType : values())
		{
			if(messageType.code == code)
			{
				return messageType;
			}
		}
		
		return null;
	}
}
