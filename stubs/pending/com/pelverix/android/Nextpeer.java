package com.pelverix.android;

/**
 * COMPILE-TIME PLACEHOLDER, not the facade: only the members that profile/NPUserProfile and
 * ui/base/BackgroundImageManager call, so that they compile before the facade is brought into the
 * build. It answers as the facade does before initialize (no listener, no screenshot taker).
 * Delete this file when src/main/java's Nextpeer.java leaves the compiler excludes.
 */
public final class Nextpeer {

	private Nextpeer() {
	}

	public static NextpeerListener getNextpeerListener() {
		return null;
	}

	public static NextpeerScreenshotTaker getScreenshotTaker() {
		return null;
	}
}
