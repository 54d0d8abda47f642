/*
 * Reads and writes the fixed 52-byte message header in place over a caller-supplied byte array.
 * Each field is a big-endian int at a fixed offset, as ByteBuffer.wrap uses big-endian order,
 * except the HMAC, which fills the bytes from offset 20 to the end. Setters change the wrapped
 * array directly.
 */
package com.pelverix.android.tabler.net;

import java.nio.ByteBuffer;

final class TablerMessageHeader
{
	/**
	 * The ints sit at offsets 0, 4, 8, 12 and 16, and the HMAC takes the 32 bytes between offset
	 * 20 and Size.
	 */
	private static enum HeaderField
	{
		Magic(0),
		MessageType(4),
		Sequence(8),
		ProtocolVersion(12),
		PayloadLength(16),
		Hmac(20);
		
		private final int offset;

		private HeaderField(final int offset)
		{
			this.offset = offset;
		}
		
		public final int getOffset()
		{
			return this.offset;
		}
	}
	
	public static final int RequiredVersion = 2;
	
	public static final int Size = 52;
	
	public static final int Magic = 0x83669657;
	
	private final ByteBuffer buffer;
	public TablerMessageHeader(byte[] buffer)
	{
		this.buffer  = ByteBuffer.wrap(buffer);
	}
	
	public ByteBuffer getBuffer()
	{
		return buffer;
	}
	
	public void putMagic()
	{
		buffer.putInt(HeaderField.Magic.getOffset(), TablerMessageHeader.Magic);
	}
	
	public int getMagic()
	{
		return buffer.getInt(HeaderField.Magic.getOffset());
	}
	
	public void setMessageType(final MessageType messageType)
	{
		buffer.putInt(HeaderField.MessageType.getOffset(), messageType.getCode());
	}
	
	public MessageType getMessageType()
	{
		return MessageType.fromCode(readMessageType());
	}
	
	private int readMessageType()
	{
		return buffer.getInt(HeaderField.MessageType.getOffset());
	}
	
	public void setSequence(final int sequence)
	{
		buffer.putInt(HeaderField.Sequence.getOffset(), sequence);
	}
	
	public int getSequence()
	{
		return buffer.getInt(HeaderField.Sequence.getOffset());
	}
	
	public void putProtocolVersion()
	{
		buffer.putInt(HeaderField.ProtocolVersion.getOffset(), TablerMessageHeader.RequiredVersion);
	}
	
	public int getProtocolVersion()
	{
		return buffer.getInt(HeaderField.ProtocolVersion.getOffset());
	}
	
	public void setPayloadLength(final int payloadLength)
	{
		buffer.putInt(HeaderField.PayloadLength.getOffset(), payloadLength);
	}
	
	public int getPayloadLength()
	{
		return buffer.getInt(HeaderField.PayloadLength.getOffset());
	}
	
	/**
	 * Relative put from offset 20; an HMAC longer than 32 bytes makes ByteBuffer throw
	 * BufferOverflowException.
	 */
	public void setHmac(final byte[] hmac)
	{
		buffer.position(HeaderField.Hmac.getOffset());
		buffer.put(hmac);
	}
	
	@Override
	public String toString()
	{
		return "NPTablerTCPMessageHeader{" + "magic="
				+ getMagic() + ", messageType="
				+ ((MessageType.fromCode(readMessageType()) != null) ?
						MessageType.fromCode(readMessageType()) : readMessageType())
				+ ", sequence=" + getSequence() + ", protocolVersion="
				+ getProtocolVersion() + ", payloadLength="
				+ getPayloadLength() + '}';
	}	
}
