package com.pelverix.android.udp.message;

/**
 * Udp message types.
 */
public enum UdpMessageType {

    /**
     * Message used for piercing hole in NAT. Contains the host name and port
     * of the sender.
     */
    HolePunch(0),

    /**
     * Message carrying a custom broadcast payload.
     */
    CustomMessage(1);

    /**
     * Stored as the single byte at header offset 5, so codes must fit in a byte.
     */
    private final byte code;

    private UdpMessageType(final int code) {
        this.code = (byte)code;
    }

    public final byte getCode() {
        return this.code;
    }

    /**
     * Find the message type for a header code.
     */
    public static UdpMessageType fromCode(final int messageCode) {
        // Returns null for an unknown code. Callers compare against a type, so null counts as a
        // mismatch.
        for (final UdpMessageType messageType : UdpMessageType.values()) {
            if (messageType.code == messageCode) {
                return messageType;
            }
        }
        return null;
    }
}
