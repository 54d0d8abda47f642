package com.pelverix.android.localization;

/**
 * Country DTO
 */
public final class LocalizedCountry implements Country {
	private final String key;

	private final String value;
	/**
	 * C'tor
	 * 
	 * @param key
	 *            The Country key
	 * @param value
	 *            The Country value
	 */
	public LocalizedCountry(final String key, final String value) {
		this.key = key;
		this.value = value;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelverix.android.localization.Country#getCode()
	 */
	@Override
	public final String getCode() {
		return key;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelverix.android.localization.Country#getName()
	 */
	@Override
	public final String getName() {
		return value;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		return value.toString();
	}

	/**
	 * Orders by display value, not by key. An argument that is not a Country throws
	 * ClassCastException at the cast.
	 */
	@Override
	public final int compareTo(final Object another) {
		final Country c = (Country) another;
		return value.compareTo(c.getName());
	}
}
