/*
 * Holds a player's public and internal socket addresses. Built through the factory of, at least
 * one of them is non-null; when both are missing, of returns null instead. The controller sends
 * each packet to every resolved address and accepts incoming packets whose source matches either
 * one; equality compares both addresses.
 */
package com.pelverix.android.udp.message;

import java.net.InetSocketAddress;

/**
 * Ip info covering one player.
 */
public final class PlayerIpContainer {

    private final InetSocketAddress publicAddress;
    private final InetSocketAddress internalAddress;

    /**
     * C'director.
     */
    private PlayerIpContainer(final InetSocketAddress publicAddress, final InetSocketAddress internalAddress) {
        super();
        this.publicAddress = publicAddress;
        this.internalAddress = internalAddress;
    }

    public final InetSocketAddress getPublicAddress() {
        return this.publicAddress;
    }

    public final InetSocketAddress getInternalAddress() {
        return this.internalAddress;
    }

    /**
     * Match an address against the internal and public addresses.
     */
    public final boolean matches(final InetSocketAddress ip) {
    	// ip must not be null. A null field never matches, because InetSocketAddress.equals(null)
    	// is false.
    	if ((ip.equals(this.internalAddress)) || (ip.equals(this.publicAddress))) {
    		// Need to match only one
    		return true;
    	}
        return false;
    }

    @Override
    public final String toString() {
        return "PlayerIpContainer [mPublic=" + this.publicAddress + ", mInternal=" + this.internalAddress + "]";
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each missing address contributes 0, so two containers that equals treats as equal
        // produce the same hash.
        result = prime * result + (this.internalAddress == null ? 0 : this.internalAddress.hashCode());
        result = prime * result + (this.publicAddress == null ? 0 : this.publicAddress.hashCode());
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
			return true;
		}
        if (obj == null) {
			return false;
		}
        if (getClass() != obj.getClass()) {
			return false;
		}
        final PlayerIpContainer other = (PlayerIpContainer) obj;
        if (this.internalAddress == null) {
            if (other.internalAddress != null) {
				return false;
			}
        } else if (!this.internalAddress.equals(other.internalAddress)) {
			return false;
		}
        if (this.publicAddress == null) {
            if (other.publicAddress != null) {
				return false;
			}
        } else if (!this.publicAddress.equals(other.publicAddress)) {
			return false;
		}
        return true;
    }

    public static final PlayerIpContainer of(final InetSocketAddress publicAddress, final InetSocketAddress internalAddress) {
    	// Returning null rather than an empty container lets callers such as sendHolePunch and
    	// sendPacket treat an unreachable endpoint as absent.
    	if (publicAddress == null && internalAddress == null) {
    		return null;
    	}
        return new PlayerIpContainer(publicAddress, internalAddress);
    }
}
