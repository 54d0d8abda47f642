package com.pelverix.android.tournament2;

/**
 * An enum that represents why the resources should be released
 */
public enum ReleaseReason {
	ALL_REACHED(0), TIMEOUT(1), ALREADY_FIRED(2);

	private final int code;

	private ReleaseReason(final int code) {
		this.code = code;
	}

	/**
	 * Gets the ReleaseReason from the given code
	 * 
	 * @param code
	 *            The given code
	 * @return The ReleaseReason from the code
	 */
	public static ReleaseReason fromCode(final int code) {
		// Returns null for any code outside 0 to 2, so callers must handle null.
		for (final ReleaseReason rr : values()) {
			if (rr.code == code) {
				return rr;
			}
		}
		return null;
	}
}
