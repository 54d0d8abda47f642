/*
 * Encodes and decodes the datagram format over one ByteBuffer: a fixed header read and written at
 * absolute offsets, then a body of length-prefixed fields written and read in sequence. The
 * builders set the type and limit, then fill the body; sendPacket later stamps magic, version and
 * sequence into the header and sends the bytes up to the limit. On receipt, the header getters
 * check the wrapped datagram and parseBroadcast decodes the body. Multi-byte values use the
 * big-endian order that ByteBuffer uses by default.
 */
package com.pelverix.android.udp.message;

import com.pelverix.android.tabler.net.NetUtils;

import java.nio.ByteBuffer;

/**
 * Udp message handling.
 */
public final class TablerUdpMessage {

    /**
     * The Sequence offset plus 4 bytes (Integer.SIZE / Byte.SIZE) gives 10, where every body
     * begins and where the parse and write methods set the position.
     */
    private enum HeaderField {

        /*
         * 10 byte header: magic (4 bytes), protocol version (1 byte),
         * message type (1 byte), sequence (4 bytes); the payload follows.
         */

        Magic(0), ProtocolVersion(4), MessageType(5), Sequence(6);

        private final int offset;

        private HeaderField(final int offset) {
            this.offset = offset;
        }

        public final int getOffset() {
            return this.offset;
        }

    }

    /**
     * Version of the protocol.
     */
    public static final int PROTOCOL_VERSION = 2;

    /**
     * Max udp available to store message.
     */
    public static final int MAX_UDP_MESSAGE_SIZE = 1500;

    private final ByteBuffer buffer;

    public TablerUdpMessage() {
        // Outgoing messages get a fresh 1500-byte buffer, and the write methods cut its limit down
        // to the exact message size.
        this.buffer = ByteBuffer.allocate(MAX_UDP_MESSAGE_SIZE);
    }

    public TablerUdpMessage(final ByteBuffer inputBuffer) {
        // Incoming data is used as given. When wrapped from a received packet's whole array, its
        // limit is that array's length, which bounds body reads.
        this.buffer = inputBuffer;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("NPTablerUdpMessage{");
        sb.append("sequence=").append(this.getSequence());
        sb.append(", magic=").append(this.getMagic());
        sb.append(", protocolVersion=").append(this.getProtocolVersion());
        sb.append(", messageType=").append(UdpMessageType.fromCode(this.getMessageTypeCode()))
                .append("(").append(this.getMessageTypeCode()).append(")");
        sb.append('}');
        return sb.toString();
    }

    public final int getSequence() {
        return this.buffer.getInt(HeaderField.Sequence.getOffset());
    }

    public final int getMagic() {
        return this.buffer.getInt(HeaderField.Magic.getOffset());
    }

    public final int getProtocolVersion() {
        // Returned as a signed byte, so a header value of 200 reads as -56; PROTOCOL_VERSION is 2,
        // which fits either way.
        return this.buffer.get(HeaderField.ProtocolVersion.getOffset());
    }

    private int getMessageTypeCode() {
        return this.buffer.get(HeaderField.MessageType.getOffset());
    }

    public final UdpMessageType getMessageType() {
        return UdpMessageType.fromCode(this.getMessageTypeCode());
    }

    public final TablerUdpBroadcastMessage parseBroadcast()
            throws UdpMessageParsingException {
        // Only CustomMessage bodies have this layout. Other types, and unknown codes for which
        // fromCode gives null, throw.
        if (UdpMessageType.fromCode(this.getMessageTypeCode()) != UdpMessageType.CustomMessage) {
            throw new UdpMessageParsingException("getting broadcast from message of wrong type", this);
        }

        // The position is set explicitly past the header, so the method can be called again on the
        // same buffer.
        this.buffer.position(HeaderField.Sequence.getOffset() + Integer.SIZE / Byte.SIZE);
        final String userId = this.readString();
        final String roomId = this.readString();
        final byte[] payload = this.readBytes();

        return new TablerUdpBroadcastMessage(userId, roomId, payload);
    }

    public final ByteBuffer getBuffer() {
        return this.buffer;
    }

    public final void setSequence(final int sequence) {
        this.buffer.putInt(HeaderField.Sequence.getOffset(), sequence);
    }

    public final void setProtocolVersion() {
        this.buffer.put(HeaderField.ProtocolVersion.getOffset(), (byte)TablerUdpMessage.PROTOCOL_VERSION);
    }

    public final void setMagic(final int magic) {
        this.buffer.putInt(HeaderField.Magic.getOffset(), magic);
    }

    private void writeTypeAndLimit(final UdpMessageType messageType, final int bufferSize)
            throws UdpMessageParsingException {
        // Setting the limit to the exact size makes remaining() at the body start equal the body
        // length, so the space checks in writeBytes and the later send both stop at that size.
        this.buffer.put(HeaderField.MessageType.getOffset(), messageType.getCode());
        if (bufferSize > MAX_UDP_MESSAGE_SIZE) {
            throw new UdpMessageParsingException("Requesting to create too big buffer of size " + bufferSize, this);
        }
        this.buffer.limit(bufferSize);
    }

    public final TablerUdpMessage writeHolePunch(final String hostName,
            final short port) throws UdpMessageParsingException {
        // Header 10, plus a 2-byte length and the host name bytes, plus a 2-byte port: a 9-byte
        // host name gives 10 + 11 + 2 = 23 bytes.
        final int size = HeaderField.Sequence.getOffset() + Integer.SIZE / Byte.SIZE
                + (Short.SIZE / Byte.SIZE + hostName.getBytes().length) + Short.SIZE / Byte.SIZE;
        this.writeTypeAndLimit(UdpMessageType.HolePunch, size);
        this.buffer.position(HeaderField.Sequence.getOffset() + Integer.SIZE / Byte.SIZE);
        this.writeString(hostName);
        this.buffer.putShort(port);

        return this;
    }

    public final TablerUdpMessage writeBroadcast(final String userId, final String roomId,
            final byte[] payload) throws UdpMessageParsingException {
        // Header plus three length-prefixed fields. A 3-byte userId, a 4-byte roomId and a
        // 100-byte payload give 10 + 5 + 6 + 102 = 123 bytes, and anything over 1500 throws before
        // the body is written.
        final int size = HeaderField.Sequence.getOffset() + Integer.SIZE / Byte.SIZE
                + (Short.SIZE / Byte.SIZE + userId.getBytes().length)
                + (Short.SIZE / Byte.SIZE + roomId.getBytes().length)
                + (Short.SIZE / Byte.SIZE + payload.length);
        this.writeTypeAndLimit(UdpMessageType.CustomMessage, size);

        this.buffer.position(HeaderField.Sequence.getOffset() + Integer.SIZE / Byte.SIZE);

        // This field order must match the reads in parseBroadcast: user id, room id, payload.
        this.writeString(userId);
        this.writeString(roomId);
        this.writeBytes(payload);

        return this;
    }

    private byte[] readBytes()
            throws UdpMessageParsingException {
        // Each check throws UdpMessageParsingException rather than letting ByteBuffer raise
        // BufferUnderflowException, so the receiver loop can log the error and carry on.
        if (this.buffer.remaining() < Short.SIZE / Byte.SIZE) {
            throw new UdpMessageParsingException("Not enough byte to read string length", this);
        }
        final short length = this.buffer.getShort();
        if (length < 0) {
            throw new UdpMessageParsingException("Invalid string size of " + length, this);
        }
        if (this.buffer.remaining() < length) {
            throw new UdpMessageParsingException("Not enough bytes to read string size of " + length,
                    this);
        }
        final byte[] rawData = new byte[length];
        this.buffer.get(rawData);
        return rawData;
    }

    private String readString()
            throws UdpMessageParsingException {
        final byte[] data = this.readBytes();
        // Decoded with the platform default charset, the same one getBytes used when writing.
        return new String(data);
    }

    private void writeBytes(final byte[] bytes)
            throws UdpMessageParsingException {
        // Room for the 2-byte length plus the data is checked against the limit set by
        // writeTypeAndLimit.
        if (this.buffer.remaining() < Short.SIZE / Byte.SIZE + bytes.length) {
            throw new UdpMessageParsingException("Not enough place in buffer to write "
                    + NetUtils.toHex(bytes), this);
        }
        this.buffer.putShort((short)bytes.length);
        this.buffer.put(bytes);
    }

    private void writeString(final String string)
            throws UdpMessageParsingException {
        this.writeBytes(string.getBytes());
    }

}
