package com.pelverix.android.tabler.net;

/**
 * What a TcpConnection reports to its owner. Every method is called on the connection's handler
 * thread or its receiver thread.
 */
interface ConnectionCallbacks
{
	void onConnected();

	void onMessage(TablerMessage message);

	void onConnectFailed();

	void onTimeout();

	void onReadError();

	void onInvalidMessage();

	void onUnpackFailed();

	void onDisconnected();

	void onSendFailed();
}
