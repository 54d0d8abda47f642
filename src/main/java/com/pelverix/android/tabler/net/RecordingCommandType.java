/*
 * Commands carried in the type field of a RecordingControl message, with codes 0 to 4; fromCode
 * returns null for any other code, and the schema rule rejects that.
 */
package com.pelverix.android.tabler.net;

/**
 * Recording command type. 
 * 
 */
enum RecordingCommandType
{
	ScoreModifier(0),
	Play(1),
	Stop(2),
	Pause(3),
	Rewind(4);
	
	private final int code;
	
	private RecordingCommandType(final int code)
	{
		this.code = code;
	}
	
	public static final RecordingCommandType fromCode(final int code)
	{
		for (final RecordingCommandType recordingCommandType : values())
		{
			if (recordingCommandType.code == code)
			{
				return recordingCommandType;
			}
		}
		
		return null;
	}
	
	public final int getCode()
	{
		return this.code;
	}
}
