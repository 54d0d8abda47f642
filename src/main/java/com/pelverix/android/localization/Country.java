package com.pelverix.android.localization;

/**
 * A country of the localized country list: its code (e.g. "US") and its display name. Countries
 * are ordered by name.
 */
@SuppressWarnings("rawtypes")
public interface Country extends Comparable {

	public String getCode();

	public String getName();
}
