/*
 * Holds the three fields decoded from a CustomMessage body: user id, room id and payload, in the
 * order parseBroadcast reads them. The controller checks the first two against the registered
 * player and room before handing the payload to the listener.
 */
package com.pelverix.android.udp.message;

/**
 * Payload of broadcast message.
 */
public final class TablerUdpBroadcastMessage {

    private final String roomId;
    private final String userId;
    private final byte[] payload;

    public TablerUdpBroadcastMessage(final String userId, final String roomId, final byte[] payload) {
        super();
        this.userId = userId;
        this.roomId = roomId;
        this.payload = payload;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final byte[] getPayload() {
        return this.payload;
    }

    public final String getRoomId() {
        return this.roomId;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("NPTablerUdpBroadcastMessage{");
        sb.append("roomId='").append(this.roomId).append('\'');
        sb.append(", userId='").append(this.userId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
