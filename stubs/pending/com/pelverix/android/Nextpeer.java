package com.pelverix.android;

/**
 * COMPILE-TIME PLACEHOLDER, not the facade: only the member that profile/NPUserProfile calls, so
 * that the core services compile before the facade is brought into the build. It answers as the
 * facade does before initialize (no listener). Delete this file when src/main/java's Nextpeer.java
 * leaves the compiler excludes.
 */
public final class Nextpeer {

	private Nextpeer() {
	}

	public static NextpeerListener getNextpeerListener() {
		return null;
	}
}
