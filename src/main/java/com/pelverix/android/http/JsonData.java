package com.pelverix.android.http;

import java.util.List;
import java.util.Map;

/**
 * A read-only view of one JSON object. Getters that take a default never throw; the others throw
 * JsonParseException.
 */
public interface JsonData {

	/**
	 * Gets a text attribute from the JSON response. Throws a
	 * JsonParseException if the key is missing.
	 */
	public String getString(String key) throws JsonParseException;

	public String getStringOrDefault(String key, String defaultValue);

	public int getInt(String key, int defaultValue);

	public Map<String, Object> getMap(String key) throws JsonParseException;

	public List<String> getStringList(String key) throws JsonParseException;

	public JsonData getObject(String key) throws JsonParseException;

	public <T> T getAs(Class<T> clazz) throws JsonParseException;
}
