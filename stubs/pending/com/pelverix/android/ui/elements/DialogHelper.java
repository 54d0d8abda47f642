package com.pelverix.android.ui.elements;

import android.content.Context;

/**
 * COMPILE-TIME PLACEHOLDER, not the UI element: only the members that push/ServiceListenerAdapter
 * calls, so that the push service compiles before ui/elements is brought into the build. It shows
 * nothing. Delete this file when ui/elements with the real DialogHelper is brought into the build.
 */
public final class DialogHelper {

	public static final class DialogType {
		public static final int BUDDY = 2;
		public static final int CHALLENGE = 3;
		public static final int GENERAL = 4;

		private DialogType() {
		}
	}

	private DialogHelper() {
	}

	public static void showNotification(Context context, int type, String text) {
	}
}
