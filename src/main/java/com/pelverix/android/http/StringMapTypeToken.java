package com.pelverix.android.http;

import java.util.Map;

/**
 * Fixed to Map<String, String>. owner is set once in the constructor and never changes.
 */
final class StringMapTypeToken extends
		com.google.gson.reflect.TypeToken<Map<String, String>> {
	StringMapTypeToken(RequestBodyBuilder outer) {
		this.owner = outer;
	}

	final RequestBodyBuilder owner;

}
