/*
 * Describes one registered peer: the magic that identifies its packets, the user it must speak
 * for, its addresses, and the highest sequence accepted from it.
 */
package com.pelverix.android.udp.message;

/**
 * Connection data of one player.
 */
public final class PlayerUdpData {
    private final String userId;
    /**
     * Last sequence accepted from this player. It starts at 0 and is raised only by the
     * controller's receiver thread after a packet passes every check, so later packets must exceed
     * it.
     */
    private int sequence;
    private final int magic;
    private final PlayerIpContainer address;

    /**
     * C'director.
     */
    public PlayerUdpData(final int magic, final PlayerIpContainer addresses, final String userId) {
        this.magic = magic;
        this.address = addresses;
        this.userId = userId;
        this.sequence = 0;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final int getMagic() {
        return this.magic;
    }

    public final PlayerIpContainer getAddress() {
        return this.address;
    }

    public final int getSequence() {
        return this.sequence;
    }

    /**
     * State tracking.
     */
    public final void setSequence(final int sequence) {
        this.sequence = sequence;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("NPPlayerUdpData{");
        sb.append("userId='").append(this.userId).append('\'');
        sb.append(", magic=").append(this.magic);
        sb.append(", address=").append(this.address);
        sb.append('}');
        return sb.toString();
    }
}
