/*
 * Wraps an org.json JSONObject behind the JsonData getters. Lookups that fail with a JSONException
 * are rethrown as JsonParseException, and the default-taking getters return their default instead.
 * getMap re-parses a nested object with Gson into plain maps, getStringList hands the value to
 * Gson, and getAs maps the whole wrapped object onto a class.
 */
package com.pelverix.android.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.internal.Primitives;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper for JSON objects. Will validate getters by throwing the
 * JsonParseException as needed.
 */
public final class JsonResponse implements JsonData {

	private JSONObject json;

	public JsonResponse(JSONObject json) {
		this.json = json;
	}

	public String getString(String key) throws JsonParseException {
		try {
			// A missing key makes org.json throw, which surfaces as JsonParseException.
			return json.getString(key);
		} catch (JSONException e) {
			throw new JsonParseException(e);
		}
	}

	public String getStringOrDefault(String key, String defaultVal) {
		// A missing key, or any value getString rejects, gives defaultVal.
		if (hasKey(key)) {
			try {
				return getString(key);
			} catch (JsonParseException e) {
			}
		}
		return defaultVal;
	}

	public JsonData getObject(String key) throws JsonParseException {
		try {
			// Each nested object gets its own wrapper, so nested lookups follow the same error
			// rules.
			return new JsonResponse(json.getJSONObject(key));
		} catch (JSONException e) {
			throw new JsonParseException(e);
		}
	}

	public int getInt(String key, int defaultValue) {
		if (hasKey(key)) {
			try {
				// Values that getInt cannot read as an int fall back to defaultValue, just like a
				// missing key.
				return json.getInt(key);
			} catch (JSONException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	private boolean hasKey(String key) {
		return json.has(key);
	}

	private HashMap<String, Object> getMapOrNull(String key) throws JsonParseException {
		try {
			// isNull is true both for a missing key and for an explicit JSON null, so both give
			// null rather than an exception.
			if (json.isNull(key)) {
				return null;
			}

			// The value is taken as text and parsed again by Gson.
			return parseMap(json.getString(key));
		} catch (JSONException e) {
			throw new JsonParseException(e);
		} catch (RuntimeException e) {
			// A value that is not an object, e.g. an array, fails in parseMap.
			throw new JsonParseException(e);
		}
	}

	public <T> T getAs(Class<T> clazz) throws JsonParseException {
		try {
			// A new GsonBuilder is set up on every call with the date pattern yyyy-MM-dd. Any
			// RuntimeException that comes out of it becomes a JsonParseException.
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.setDateFormat("yyyy-MM-dd");
			Gson gson = gsonBuilder.create();

			// The whole object is serialized and mapped, not a single key.
			Object result = gson.fromJson(json.toString(), clazz);
			// For a primitive class such as int.class, a plain cast of the boxed result would
			// fail, so the wrapper class is cast to instead.
			return Primitives.wrap(clazz).cast(result);
		} catch (RuntimeException e) {
			throw new JsonParseException(e);
		}
	}

	private static HashMap<String, Object> parseMap(String valueStr) {
		com.google.gson.JsonObject jsonDoc = (com.google.gson.JsonObject) JsonParser.parseString(valueStr);

		Iterator itr = jsonDoc.entrySet().iterator();

		HashMap<String, Object> map = new HashMap<String, Object>();

		while (itr.hasNext()) {
			Map.Entry mem = (Map.Entry) itr.next();
			String name = (String) mem.getKey();

			JsonElement jsonValue = (JsonElement) mem.getValue();

			// Nested objects are parsed recursively, arrays become lists, nulls stay null and
			// primitives are stored as they are
			if (jsonValue.isJsonObject()) {
				Object valueObj = parseMap(jsonValue.toString());
				map.put(name, valueObj);
				continue;
			}
			if (!(jsonValue instanceof JsonPrimitive)) {
				map.put(name, jsonValue.isJsonNull() ? null : new Gson().fromJson(jsonValue, List.class));
				continue;
			}

			// Numbers and booleans become strings here, so {"n":1,"b":true} maps to "1" and
			// "true".
			Object value = jsonValue.getAsString();

			map.put(name, value);

		}

		return map;
	}

	public List<String> getStringList(String key) throws JsonParseException {
		try {
			Gson gson = new Gson();

			Type type = new com.google.gson.reflect.TypeToken<List<String>>() {
			}.getType();

			// A missing key throws JSONException here.
			Object array = json.get(key);
			return gson.fromJson(array.toString(), type);
		} catch (JSONException e) {
			throw new JsonParseException(e);
		}
	}

	public Map<String, Object> getMap(String key) throws JsonParseException {
		return getMapOrNull(key);
	}

}
