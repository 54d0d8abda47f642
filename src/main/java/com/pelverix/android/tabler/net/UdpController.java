/*
 * Runs one UDP session per room. open binds a socket on an ephemeral port, starts a receiver
 * thread and hole-punches toward the tabler; addEndpoint registers players keyed by their magic
 * and hole-punches toward them; broadcast sends one payload to the tabler and every registered
 * player. Outgoing packets are stamped and sent on the given Handler, so the shared sequence
 * counter is advanced only there, while incoming packets are filtered and delivered to the
 * listener on the receiver thread. The socket field and the closing flag together define isOpen,
 * which each entry point checks; disconnect sets closing at once and defers the real teardown to
 * the Handler.
 */
package com.pelverix.android.tabler.net;

import android.os.Handler;

import com.pelverix.android.open.NPLog;
import com.pelverix.android.udp.message.PlayerIpContainer;
import com.pelverix.android.udp.message.PlayerUdpData;
import com.pelverix.android.udp.message.TablerUdpBroadcastMessage;
import com.pelverix.android.udp.message.TablerUdpMessage;
import com.pelverix.android.udp.message.UdpMessageParsingException;
import com.pelverix.android.udp.message.UdpMessageType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Communication with multiple clients through UDP.
 */
final class UdpController {
    private final String userId;
    private final UdpListener listener;
    private final Handler handler;
    private volatile Thread receiverThread;
    /**
     * Registered players keyed by the magic their packets carry in the header. The receiver thread
     * reads it while other threads add and remove entries, hence the concurrent map. It is cleared
     * on each open and on teardown.
     */
    private volatile Map<Integer, PlayerUdpData> playersByMagic = new ConcurrentHashMap<Integer, PlayerUdpData>();
    private volatile DatagramSocket socket;
    private volatile InetSocketAddress localAddress;
    private volatile String roomId;
    /**
     * Next sequence number to stamp on an outgoing packet. open resets it to 0 and only the
     * Handler runnables in sendPacket advance it, so for example the two hole punches sent by open
     * go out as 0 and 1 and a following broadcast as 2.
     */
    private volatile int sequence;
    /**
     * Session magic written into the header of every outgoing packet; it is -1 after teardown.
     */
    private volatile int magic;
    private volatile PlayerIpContainer tabler;
    /**
     * Set by disconnect so that isOpen turns false at once, before the Handler has closed the
     * socket; open and the teardown runnable clear it.
     */
    private volatile boolean closing = false;

    /**
     * C'director.
     */
    public UdpController(final UdpListener listener, final String userId, final Handler handler) {
        // userId is the sender id written into every broadcast, so it is required up front;
        // listener and handler are stored without a check.
        if (userId == null) {
            throw new NullPointerException(
                    "Bad input for udp controller, listener = " + listener + ", userId = " + userId);
        }
        this.listener = listener;
        this.userId = userId;
        this.handler = handler;

    }

    /**
     * Start listening. Immediately connects to tabler.
     */
    public final void open(final PlayerIpContainer tabler, final int magic, final String roomId) {

        // Reopening first requests teardown of the current session. That teardown runs later on
        // the Handler, finds a different socket by then, and only closes the old one.
        if (isOpen()) {
            disconnect();
        }

        // Validate input
        if (roomId == null || tabler == null) {
            throw new NullPointerException(
                    "Bad input for open udp controller, roomId = " + roomId + ", tablerIp = " + tabler);
        }

        this.tabler = tabler;
        this.magic = magic;
        this.roomId = roomId;
        // Always start from sequence 0
        this.sequence = 0;
        this.closing = false;

        try {
            // Binds to an ephemeral port on all local interfaces; on failure the method returns
            // without a receiver thread or hole punch.
            this.socket = new DatagramSocket();
        } catch (SocketException e) {
            NPLog.e("[UdpController] Failed to create udp controller due to " + e);
            return;
        }

        try {
            this.socket.setReuseAddress(true);
        } catch (SocketException e) {
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
            NPLog.e("[UdpController] Failed to configure udp controller due to " + e);
            return;
        }

        // Endpoints from a previous session are dropped, so players must be added again after each
        // open.
        this.playersByMagic.clear();

        // Hole punches advertise the first local address together with the socket's own port. With
        // no local address they advertise the loopback address.
        final List<String> localIpAddresses = NetUtils.getLocalIpAddresses();
        this.localAddress = localIpAddresses.isEmpty() ? new InetSocketAddress(InetAddress.getLoopbackAddress().getHostAddress(), this.socket.getLocalPort())
                : new InetSocketAddress(localIpAddresses.get(0), this.socket.getLocalPort());

        // The loop runs until isOpen turns false. A blocked receive ends when the teardown closes
        // the socket, which surfaces as an IOException that breaks the loop.
        this.receiverThread = new Thread(new Runnable() {
            // The largest message a sender can build.
            private final byte[] buffer = new byte[TablerUdpMessage.MAX_UDP_MESSAGE_SIZE];

            @Override
            public void run() {
                while (isOpen()) {
                    final DatagramPacket receivedPacket;
                    try {
                        // One buffer is reused for every packet, and the wrapped view covers the
                        // whole array, so header fields are read at fixed offsets and body lengths
                        // are checked against the 1500-byte limit.
                        receivedPacket = new DatagramPacket(this.buffer, this.buffer.length);
                        socket.receive(receivedPacket);
                        final ByteBuffer inputData = ByteBuffer.wrap(receivedPacket.getData());
                        final TablerUdpMessage receivedData = new TablerUdpMessage(
                                inputData);

                        // A packet whose version byte differs from PROTOCOL_VERSION is logged as
                        // hex and dropped without further parsing.
                        if (receivedData.getProtocolVersion() != TablerUdpMessage.PROTOCOL_VERSION) {
                            NPLog.v("[UdpController] Got message for wrong protocol " + NetUtils.toHex(receivedData.getBuffer()));
                        } else {
                            NPLog.v("[UdpController] Got message " + receivedData + " from "
                                    + receivedPacket.getSocketAddress());

                            // Check message type
                            if (receivedData.getMessageType() != UdpMessageType.CustomMessage) {
                                // Hole punches, and unknown codes for which fromCode gives null,
                                // are dropped silently; only CustomMessage packets go on.
                                continue;
                            }

                            // The header magic selects the player, so packets with a magic not
                            // registered through addEndpoint are dropped.
                            if (!playersByMagic.containsKey(receivedData.getMagic())) {
                                NPLog.v("[UdpController] Got message " + receivedData
                                        + " from unknown magic");
                                continue;
                            }
                            // The sequence must be strictly greater than the last one accepted.
                            // Because PlayerUdpData starts at 0, a packet stamped 0 is dropped,
                            // and so is a duplicate of an accepted packet.
                            final PlayerUdpData player = playersByMagic.get(receivedData.getMagic());

                            // Check sequence
                            if (receivedData.getSequence() <= player.getSequence()) {
                                // Received an out of date message. Skip it!
                                NPLog.v("Received old message " + receivedData + ":" + player);
                                continue;
                            }

                            // Check player IP
                            final InetSocketAddress receivedFrom = (InetSocketAddress)receivedPacket.getSocketAddress();
                            // The source must equal the tabler's public or internal address or one
                            // of the player's own. A packet with a player's magic is therefore
                            // accepted whether it arrives from the tabler's address or from the
                            // player's.
                            if (!tabler.matches(receivedFrom) && !player.getAddress().matches(receivedFrom)) {
                                NPLog.v("[UdpController] Got message from ip " + receivedFrom
                                        + " which is not " + player.getAddress());
                                continue;
                            }

                            // Truncated or malformed bodies throw UdpMessageParsingException,
                            // which is logged below without stopping the loop.
                            final TablerUdpBroadcastMessage broadcast = receivedData
                                    .parseBroadcast();

                            // The body must name the user this magic was registered for and this
                            // session's room. Only then is the sequence advanced, so a rejected
                            // packet does not block later ones.
                            if (broadcast.getUserId().compareTo(player.getUserId()) != 0
                                    || broadcast.getRoomId().compareTo(roomId) != 0) {
                                NPLog.v("[UdpController] Invalid broadcast message " + broadcast
                                        + " for player " + player);
                            } else {
                                // Update last sequence
                                player.setSequence(receivedData.getSequence());

                                // The listener runs on this receiver thread, not on the Handler,
                                // so a slow listener delays the reading of later packets.
                                listener.onMessage(broadcast.getPayload(), player.getUserId());
                                NPLog.v("[UdpController] Received message " + receivedData
                                        + ":" + player);
                            }
                        }
                    } catch (final SocketTimeoutException timeout) {
                        // A timeout while still open is ignored and the loop receives again; once
                        // closed, the loop ends.
                        if (!isOpen()) {
                            break;
                        }
                    } catch (final IOException ex) {
                        // Closing the socket during teardown lands here with isOpen false, which
                        // ends the thread; other read errors are logged and the loop continues.
                        if (!isOpen()) {
                            break;
                        }
                        NPLog.e("[UdpController] Failed to read message due to " + ex);
                    } catch (final UdpMessageParsingException ex) {
                        if (!isOpen()) {
                            break;
                        }
                        NPLog.e("[UdpController] Failed to parse message due to " + ex);
                    }
                }
                NPLog.v("[UdpController] Listener thread finished");
            }
        }, "NPUdpDataReceiver");
        this.receiverThread.start();

        NPLog.i("[UdpController] Listening on:" + this.localAddress);

        try {
            // Queues two hole-punch packets toward the tabler. Building the message fails only if
            // the host name pushes it over the 1500-byte limit, and then the session is torn down.
            this.sendHolePunch(this.tabler);
        } catch (final UdpMessageParsingException e) {
            NPLog.e("[UdpController] Failed to send hole punch to tabler due to " + e
                    + ", disconnecting");
            this.disconnect();
        }
    }

    /**
     * Check listening state.
     */
    public final boolean isOpen() {
        // A session counts as open only with a socket that is neither closing nor closed; open,
        // disconnect and every send path rely on this.
        if (this.socket == null) {
            return false;
        }
        if (this.closing) {
            return false;
        }

        if (this.socket != null && !this.socket.isClosed()) {
            return true;
        }
        return false;
    }

    /**
     * Disconnect UDP from room.
     */
    public final void disconnect() {
        // A second call, or one made before the teardown has run, does nothing because closing
        // already makes isOpen false.
        if (!isOpen()) {
            return;
        }

        this.closing = true;

        // Teardown runs on the handler after any sends already posted there. It closes this
        // session's socket; a session opened since (open clears closing) keeps its own state.
        final DatagramSocket closedSocket = this.socket;
        // Sends already queued find closing set and return without sending, so nothing queued
        // before disconnect goes out.
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                // Closing first wakes the blocked receive in the old receiver thread; the check
                // after it leaves the fields of a newer session untouched.
                closedSocket.close();
                if (!UdpController.this.closing || UdpController.this.socket != closedSocket) {
                    return;
                }

                if (UdpController.this.socket != null) {
                    UdpController.this.socket.close();
                    UdpController.this.socket = null;
                }
                if (UdpController.this.receiverThread != null) {
                    UdpController.this.receiverThread.interrupt();
                    UdpController.this.receiverThread = null;
                }
                UdpController.this.tabler = null;
                // magic and sequence stay -1 until the next open resets them, before any send.
                UdpController.this.magic = -1;
                UdpController.this.roomId = null;
                UdpController.this.sequence = -1;
                if (playersByMagic != null) {
                    UdpController.this.playersByMagic.clear();
                }
                UdpController.this.closing = false;
                NPLog.i("[UdpController] Disconnected");
            }
        });
    }

    /**
     * Remove one UDP endpoint from UDP room links.
     */
    public final void removeEndpoint(final Integer magic) {
        if (magic == null) {
            return;
        }

        if (!isOpen()) {
            return;
        }

        // Removing an unknown magic changes nothing. After removal, packets with that magic are
        // dropped and broadcasts no longer target that player.
        this.playersByMagic.remove(magic);

        NPLog.v("[UDPController] endpoint removed for magic " + magic);
    }

    /**
     * Add multicasting towards one mPlayer.
     */
    public final void addEndpoint(final PlayerUdpData playerData) {
        if (playerData == null) {
            return;
        }

        if (!isOpen()) {
            return;
        }

        // A player without addresses cannot be reached, so any earlier entry under its magic is
        // removed instead of stored.
        if (playerData.getAddress() == null) {
            this.playersByMagic.remove(playerData.getMagic());
            return;
        }

        // The player is hole-punched, registered, then hole-punched again, which queues four
        // sends, each to its public and internal address. If the first message cannot be built,
        // the player is not registered.
        try {
            this.sendHolePunch(playerData.getAddress());

            this.playersByMagic.put(playerData.getMagic(), playerData);

            this.sendHolePunch(playerData.getAddress());

            NPLog.v("[UdpController] added udp endpoint " + playerData);
        } catch (final UdpMessageParsingException ex) {
            NPLog.e("Failed to create hole punch message for " + playerData);
        }
    }

    /**
     * Send hole puch for specified endpoint.
     */
    private void sendHolePunch(final PlayerIpContainer endpoint)
            throws UdpMessageParsingException {
        // An endpoint with neither address is skipped; PlayerIpContainer.of already returns null
        // in that case.
        if (endpoint == null || (endpoint.getPublicAddress() == null && endpoint.getInternalAddress() == null)) {
            return;
        }

        if (!isOpen()) {
            return;
        }

        final List<PlayerIpContainer> targets = new ArrayList<PlayerIpContainer>();
        targets.add(endpoint);
        // The advertised host and port come from localAddress, fixed at open. The port is cast to
        // short, so ports above 32767 keep their 16 bits but read back as negative through
        // getShort.
        final TablerUdpMessage holePunchMessage = new TablerUdpMessage().writeHolePunch(this.localAddress.getHostName(), (short)this.localAddress.getPort());
        NPLog.v("[UdpController] Sending hole punch for " + endpoint);
        // The same message object is posted twice. Each runnable restamps magic, version and
        // sequence before sending, so the two copies go out with consecutive sequence numbers.
        this.sendPacket(holePunchMessage, targets);
        this.sendPacket(holePunchMessage, targets);
    }

    /**
     * Sends data to the tabler and to every registered player in one queued runnable, so all
     * copies share one sequence number. The size is checked while the message is built, so a body
     * over 1500 bytes throws before anything is queued.
     */
    public final void broadcast(final byte[] data) throws UdpMessageParsingException {
        NPLog.v("[UdpController] sending broadcast");

        final TablerUdpMessage message = new TablerUdpMessage().writeBroadcast(this.userId,
                this.roomId, data);

        final List<PlayerIpContainer> targets = new ArrayList<PlayerIpContainer>();
        targets.add(this.tabler);

        for (final PlayerUdpData player : this.playersByMagic.values()) {
            targets.add(player.getAddress());
        }
        this.sendPacket(message, targets);
    }

    /**
     * Send effectiveData to all under current connection.
     */
    private void sendPacket(final TablerUdpMessage message, final List<PlayerIpContainer> targets) {
        if (message == null) {
            return;
        }

        if (!isOpen()) {
            return;
        }

        // Null entries are removed so the runnable can dereference every target; with none left,
        // nothing is posted.
        targets.removeAll(Collections.singleton(null));

        if (targets.size() == 0) {
            return;
        }

        // All socket sends happen on the Handler thread, in posting order.
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                if (!isOpen()) {
                    return;
                }

                // Always increment sequence before sending
                final int sequence = UdpController.this.sequence++;
                message.setMagic(UdpController.this.magic);
                message.setProtocolVersion();
                message.setSequence(sequence);
                // The write methods left the position after the body. Rewinding and taking the
                // limit as the size sends exactly header plus body from the start of the backing
                // array.
                message.getBuffer().rewind();
                final byte[] effectiveData = message.getBuffer().array();
                final int effectiveSize = message.getBuffer().limit();

                try {
                    NPLog.v("[UdpController] Sending " + message + " to addresses "
                            + targets);

                    for (final PlayerIpContainer target : targets) {
                        // Try to send to public endpoint
                        final InetSocketAddress pub = target.getPublicAddress();
                        // Null or unresolved addresses are skipped. isOpen is checked again before
                        // each send, so a disconnect stops the loop midway.
                        if (pub != null && !pub.isUnresolved()) {
                            if (!isOpen()) {
                                return;
                            }
                            UdpController.this.socket.send(new DatagramPacket(effectiveData,
                                    effectiveSize, pub));
                        }
                        // Try to send to internal endpoint
                        final InetSocketAddress internal = target.getInternalAddress();
                        if (internal != null && !internal.isUnresolved()) {
                            if (!isOpen()) {
                                return;
                            }
                            UdpController.this.socket.send(new DatagramPacket(effectiveData,
                                    effectiveSize, internal));
                        }
                    }
                } catch (final IOException e) {
                    NPLog.v("[UdpController] Failed to write mesage " + message
                            + " due to "
                            + e);
                }

            }
        });
    }

}
