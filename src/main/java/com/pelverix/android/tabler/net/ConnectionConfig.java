/*
 * Holds the connect timeout, socket read timeout and heartbeat interval of a tabler connection,
 * fixed at construction and only read afterwards.
 */
package com.pelverix.android.tabler.net;

/**
 * The TCP settings of a tabler connection, all in milliseconds.
 */
public final class ConnectionConfig
{
	private final int connectTimeout;
	private final int soTimeout;
	private final long heartbeatInterval;

	/**
	 * Values are stored as given, with no range check.
	 */
	public ConnectionConfig(int connectTimeout, int soTimeout, long heartbeatInterval)
	{
		this.connectTimeout = connectTimeout;
		this.soTimeout = soTimeout;
		this.heartbeatInterval = heartbeatInterval;
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public int getSoTimeout()
	{
		return soTimeout;
	}

	public long getHeartbeatInterval()
	{
		return heartbeatInterval;
	}
}
