package com.pelverix.android;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Starts activities for a result on behalf of the SDK's screens and hands each result to the
 * listener given for its request code. The dashboard activity passes its results in through
 * {@link #onActivityResult(int, int, Intent)}.
 */
public final class NextpeerExternalActivitiesManager {

	/**
	 * Told the result of an activity started through the manager.
	 */
	public interface OnActivityResultListener {
		void onActivityResult(int resultCode, Intent data);
	}

	private static NextpeerExternalActivitiesManager instance = null;

	private final SparseArray<OnActivityResultListener> listeners = new SparseArray<OnActivityResultListener>();

	private NextpeerExternalActivitiesManager() {
	}

	public static synchronized NextpeerExternalActivitiesManager getInstance() {
		if (instance == null) {
			instance = new NextpeerExternalActivitiesManager();
		}
		return instance;
	}

	/**
	 * Starts the activity; a later start with the same request code replaces the listener.
	 */
	public void startActivityForResult(Activity activity, Intent intent, int requestCode, OnActivityResultListener listener) {
		listeners.put(requestCode, listener);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Hands the result to the listener of its request code, once; results of other requests are
	 * ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final OnActivityResultListener listener = listeners.get(requestCode);
		if (listener == null) {
			return;
		}
		listeners.remove(requestCode);
		listener.onActivityResult(resultCode, data);
	}
}
