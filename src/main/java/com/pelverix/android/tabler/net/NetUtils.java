package com.pelverix.android.tabler.net;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import com.pelverix.android.open.NPLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Various network-related utilities.
 */
public final class NetUtils
{
	private static final char[] HEX_DIGITS = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	/**
	 * Encode a given buffer to string as hex digits.
	 * 
	 * @return the hex string, or an empty string for a null buffer
	 */
	public static String toHex(final byte[] buffer)
	{
		if (buffer == null)
		{
			return "";
		}

		char[] buff = new char[buffer.length * 2];
		for (int i = 0; i < buffer.length; ++i)
		{
			int val = buffer[i] & 0xFF;
			int idx = val >>> 4;
			buff[i * 2] = HEX_DIGITS[idx];
			idx = val & 0x0F;
			buff[(i * 2) + 1] = HEX_DIGITS[idx];
		}

		return new String(buff);
	}

	/**
	 * Encode a given buffer to string as hex digits.
	 */
	public static String toHex(final ByteBuffer buffer)
	{
		return NetUtils.toHex(buffer.array());
	}

	/**
	 * @return list of the local ip addresses found on the system. Or an empty list if operation failed for any reason.
	 */
	@SuppressLint("DefaultLocale")
	public static List<String> getLocalIpAddresses()
	{
		List<String> addresses = new ArrayList<String>();
		try
		{
			final List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (final NetworkInterface inf : networkInterfaces)
			{
				final List<InetAddress> inetAddresses = Collections.list(inf.getInetAddresses());
				for (final InetAddress inetAddr : inetAddresses)
				{
					if (!inetAddr.isLoopbackAddress())
					{
						final String addr = inetAddr.getHostAddress().toUpperCase();
						if (InetAddressUtils.isIPv4Address(addr))
						{
							addresses.add(addr);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			NPLog.e("[NPProtocolUtil] Failed to get  local interfaces- " + e + ", " + e.getStackTrace());
		}

		return addresses;
	}

	/**
	 * Starts a new handler thread. The given name is the thread name. It returns after the new thread has started (and the handler has been initialized).
	 */
	public static Handler startHandlerThread(final String threadName) throws InterruptedException
	{
		final CountDownLatch latch = new CountDownLatch(1);
		final Handler[] handler = new Handler[1];
		Thread thread = new Thread() {

			@Override
			public void run()
			{
				Looper.prepare();
				handler[0] = new Handler();
				latch.countDown();

				Looper.loop();
			}
		};
		thread.setName(threadName);
		thread.start();

		latch.await();

		return handler[0];
	}
}
