package com.pelverix.android.common.util;

import java.util.Map;

/**
 * Reads typed values from the maps that JsonResponse.getMap builds (primitives kept as strings).
 */
public final class MapUtils {

	private MapUtils() {
	}

	/**
	 * @return The value as an Integer, whether it is a number or its text; null when missing or
	 * not a number.
	 */
	public static Integer getInteger(final Map<String, ?> map, final String key) {
		final Object value = (map == null) ? null : map.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
