package com.pelverix.android.tabler.net;

/**
 * UDP handler callbacks.
 */
interface UdpListener {

    /**
     * Called on the receiver thread, with the userId registered for the sender.
     */
    void onMessage(byte[] payload, String sendersUserId);

}
