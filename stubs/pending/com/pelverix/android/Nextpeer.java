package com.pelverix.android;

/**
 * COMPILE-TIME PLACEHOLDER, not the facade: only the members that the parts already in the build
 * call (profile/NPUserProfile, ui/base/BackgroundImageManager, ui/dialogs2, ui/ranking,
 * ui/sharemoments), so that they compile before the facade is brought into the build. Like the
 * facade, it keeps the configuration given to initialize and hands out its listener, settings
 * (default ones when none were given) and screenshot taker; before initialize it answers null.
 * Delete this file when src/main/java's Nextpeer.java leaves the compiler excludes.
 */
public final class Nextpeer {

	private static Nextpeer instance = null;

	private final NextpeerListener listener;
	private final NextpeerSettings settings;
	private final NextpeerScreenshotTaker screenshotTaker;

	private Nextpeer(NextpeerConfiguration configuration) {
		listener = configuration.getListener();
		settings = configuration.getSettings() == null ? new NextpeerSettings() : configuration.getSettings();
		screenshotTaker = configuration.getScreenshotTaker();
	}

	public static void initialize(NextpeerConfiguration configuration) {
		if (instance == null) {
			instance = new Nextpeer(configuration);
		}
	}

	public static NextpeerListener getNextpeerListener() {
		return instance == null ? null : instance.listener;
	}

	public static NextpeerSettings getNextpeerSettings() {
		return instance == null ? null : instance.settings;
	}

	public static NextpeerScreenshotTaker getScreenshotTaker() {
		return instance == null ? null : instance.screenshotTaker;
	}
}
