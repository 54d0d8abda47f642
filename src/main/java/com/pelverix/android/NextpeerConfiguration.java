package com.pelverix.android;

import android.content.Context;
import android.text.TextUtils;

/**
 * This class represents the Nextpeer initialization configuration object.
 */
public class NextpeerConfiguration {
	
	/**
	 * The settings object.
	 */
	private NextpeerSettings settings;
	
	/**
	 * The game key.
	 */
	private final String gameKey;
	
	/**
	 * The context.
	 */
	private final Context context;
	
	/**
	 * The listener.
	 */
	private final NextpeerListener listener;
	
	/**
	 * Responsible of taking screenshots of the game.
	 */
	private NextpeerScreenshotTaker screenshotTaker;
	
	/**
	 * The default constructor for a Nextpeer configuration object.
	 * @param context The context.
	 * @param gameKey The game key.
	 * @param listener The listener.
	 */
	public NextpeerConfiguration(Context context, String gameKey, NextpeerListener listener) {
		// Context, game key and listener are required and checked here, while settings and the
		// screenshot taker are optional and stay null until set.
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		
		// TextUtils.isEmpty rejects both null and "".
		if (TextUtils.isEmpty(gameKey)) {
			throw new IllegalArgumentException("gameKey cannot be null or empty");
		}
		
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		
		this.context = context;
		this.gameKey = gameKey;
		this.listener = listener;
	}

	/**
	 * Returns the listener.
	 * @return The NextpeerListener.
	 */
	public NextpeerListener getListener() {
		return listener;
	}

	/**
	 * Returns the game key.
	 * @return The game key.
	 */
	public String getGameKey() {
		return gameKey;
	}

	/**
	 * Returns the context.
	 * @return The context.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Returns the screenshot provider.
	 * @return The NextpeerScreenshotTaker.
	 */
	public NextpeerScreenshotTaker getScreenshotTaker() {
		return screenshotTaker;
	}

	/**
	 * Returns the settings.
	 * @return A NextpeerSettings.
	 */
	public NextpeerSettings getSettings()  {
		return settings;
	}

	/**
	 * Sets the settings of this configuration.
	 * @param settings The settings.
	 * @return This configuration object.
	 */
	public NextpeerConfiguration setSettings(NextpeerSettings settings) {
		// This setter accepts null and returns this so calls can be chained.
		this.settings = settings;
		return this;
	}

	/**
	 * Sets the external screenshot provider.
	 * @param screenshotTaker The screenshot provider.
	 * @return The config object.
	 */
	public NextpeerConfiguration setScreenshotTaker(NextpeerScreenshotTaker screenshotTaker) {
		// This setter accepts null, which leaves no external screenshot provider set.
		this.screenshotTaker = screenshotTaker;
		return this;
	}
}
