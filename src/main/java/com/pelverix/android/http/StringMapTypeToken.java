package com.pelverix.android.http;

import java.util.Map;

/**
 * Fixed to Map<String, String>.
 */
final class StringMapTypeToken extends
		com.google.gson.reflect.TypeToken<Map<String, String>> {
}
