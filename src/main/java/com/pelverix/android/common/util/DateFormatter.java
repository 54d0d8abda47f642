package com.pelverix.android.common.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and parses dates in the form the backend uses (yyyy-MM-dd, as the profile JSON).
 */
public final class DateFormatter {

	private static final String PATTERN = "yyyy-MM-dd";

	private DateFormatter() {
	}

	public static String format(final Date date) {
		return new SimpleDateFormat(PATTERN, Locale.US).format(date);
	}

	/**
	 * @return The date, or null when the text is empty or not a date.
	 */
	public static Date parse(final String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		try {
			return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
