package com.pelverix.android.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the data a push notification tap hands to the next start of the game (the message type
 * to open), in preferences so that it outlives the process that stored it.
 */
public final class ShareDataStore {

	private static final String PREFERENCES_NAME = "NPShareData";
	private static final String KEY_PENDING_DATA = "npPendingData";

	private ShareDataStore() {
	}

	/**
	 * @return The pending data, or null if there is none.
	 */
	public static String getPendingData(final Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_PENDING_DATA, null);
	}

	/**
	 * Stores the pending data; null clears it.
	 */
	public static void setPendingData(final Context context, final String data) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		if (data == null) {
			editor.remove(KEY_PENDING_DATA);
		} else {
			editor.putString(KEY_PENDING_DATA, data);
		}
		editor.commit();
	}
}
