/*
 * Holds a message type with its field map; both references are fixed at construction, and getData
 * returns the map itself rather than a copy.
 */
package com.pelverix.android.tabler.net;

import java.util.Map;

final class TablerMessage
{
	private final MessageType type;
	private final Map<String, Object> data;
	
	public TablerMessage(MessageType type, Map<String, Object> data)
	{
		this.type = type;
		this.data = data;
	}
	
	public Map<String, Object> getData()
	{
		return data;
	}
	
	public MessageType getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return "NPTablerTCPMessage{" + "type=" + type + " ,data=" + data + '}';
	}
}
