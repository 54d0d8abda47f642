package com.pelverix.android.analytics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelverix.android.common.SdkConfig;
import com.pelverix.android.common.SecurePreferences;
import com.pelverix.android.open.NPLog;

import bolts.Task;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Records the SDK's usage events and sends them in batches to the analytics endpoint
 * ({@link SdkConfig#getAnalyzeUrl()}). Every method may be called before {@link #init(String)}:
 * events are queued all the same and carry the ids known when they were recorded.
 */
public final class Analytics {

	private static final int TIMEOUT_MS = 15 * 1000;

	private static final List<JsonObject> queue = new ArrayList<JsonObject>();

	private static volatile String packageName = null;

	private Analytics() {
	}

	/**
	 * @param appPackageName The package of the game, sent with every batch.
	 */
	public static void init(final String appPackageName) {
		packageName = appPackageName;
	}

	public static void trackEvent(final String name) {
		record(name);
	}

	public static void logEvent(final String name) {
		record(name);
	}

	public static void track(final String name) {
		record(name);
	}

	/**
	 * Queues the event with its time and, once initialized, the device and user ids.
	 */
	private static void record(final String name) {
		final JsonObject event = new JsonObject();
		event.addProperty("name", name);
		event.addProperty("time", System.currentTimeMillis());
		// Before init the preferences may not exist (e.g. in the push service's own process).
		if (packageName != null && SecurePreferences.getInstance() != null) {
			event.addProperty("deviceId", SecurePreferences.getInstance().getStoredDeviceId());
			event.addProperty("userId", SecurePreferences.getInstance().getUserId());
		}
		synchronized (queue) {
			queue.add(event);
		}
	}

	/**
	 * Sends the queued events as one JSON batch {app, events} in the background. A failed send is
	 * only logged; its events are dropped.
	 */
	public static void flush() {
		final JsonArray events = new JsonArray();
		synchronized (queue) {
			for (final JsonObject event : queue) {
				events.add(event);
			}
			queue.clear();
		}
		if (events.size() == 0) {
			return;
		}

		final JsonObject batch = new JsonObject();
		batch.addProperty("app", packageName);
		batch.add("events", events);
		Task.callInBackground(new Callable<Void>() {
			@Override
			public Void call() {
				send(batch.toString());
				return null;
			}
		});
	}

	private static void send(final String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(SdkConfig.getAnalyzeUrl()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			final OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			final int status = connection.getResponseCode();
			if (status / 100 != 2) {
				NPLog.d("Analytics flush answered " + status);
			}
		} catch (Exception e) {
			NPLog.d("Analytics flush failed: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
