/*
 * Reports whether the active network is connected by asking the platform connectivity service; a
 * missing service counts as offline.
 */
package com.pelverix.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state helpers.
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * @return True when the active network is connected.
	 */
	public static boolean isConnected(final Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		// With no active network this is null, which also counts as not connected.
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
