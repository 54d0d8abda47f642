/*
 * Keeps one process-wide Context, set by the first initialize call; later calls are ignored, and
 * getInstance before initialize logs a warning and returns null.
 */
package com.pelverix.android.common;

import android.content.Context;

import com.pelverix.android.open.NPLog;

/**
 * Provides the context in which the SDK is currently running from.
 */
public class AppContext {

	private static AppContext s_instance = null;

	private final Context context;

	public static void initialize(final Context context) {
		if (s_instance != null) {
			return;
		}

		s_instance = new AppContext(context);
	}

	public static AppContext getInstance() {
		if (null == s_instance) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + AppContext.class.getSimpleName() + " without initialize it first");
		}

		return s_instance;
	}

	private AppContext(final Context context) {
		// Stored as given; getContext returns this same object.
		this.context = context;
	}

	public final Context getContext() {
		return this.context;
	}
}
