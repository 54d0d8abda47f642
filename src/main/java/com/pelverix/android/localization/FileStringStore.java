/*
 * Keeps two string-to-string maps, one for UI strings and one for countries. Each loads as a raw
 * JSON resource bundled with the app, with entries from a JSON file on disk laid over it. Saving
 * reads the current disk file, merges the new entries over it and rewrites the whole file, so
 * saved keys are added or replaced but never removed. A missing file, or a missing resource, reads
 * as an empty map instead of failing.
 */
package com.pelverix.android.localization;

import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverix.android.common.AppContext;
import com.pelverix.android.open.NPLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * StringStore implementation for file-based storage.
 */
public final class FileStringStore implements StringStore {

	private final String stringsPath;

	private final String countriesPath;

	private final int stringsResId;

	private final int countriesResId;

	/**
	 * Used only when writing files; reading goes through JsonParser directly.
	 */
	private final Gson gson;

	/**
	 * C'tor
	 * 
	 * @param stringsPath
	 *            Path for the JSON file that contains the strings.
	 * @param stringsResId
	 *            The resource id for the locale baseline strings.
	 * @param countriesPath
	 *            Path for the JSON file that contains the countries.
	 * @param countriesResId
	 *            The resource id for the locale baseline countries.
	 */
	public FileStringStore(final String stringsPath, final int stringsResId, final String countriesPath,
			final int countriesResId) {
		this.stringsPath = stringsPath;
		this.stringsResId = stringsResId;

		this.countriesPath = countriesPath;
		this.countriesResId = countriesResId;

		gson = new Gson();
	}

	@Override
	public Map<String, String> loadStrings() {
		// The baseline is read first so that the putAll below lets downloaded values win: baseline
		// {"a":"1","b":"2"} plus file {"b":"3"} gives {"a":"1","b":"3"}.
		final Map<String, String> baseStrings = readBaselineResource(stringsResId);
		final Map<String, String> strings = readStringsFile(stringsPath);
		baseStrings.putAll(strings);
		return baseStrings;
	}

	@Override
	public void saveStrings(Map<String, String> newStrings) {
		// Only the disk file is merged here, not the baseline, so baseline entries are never
		// copied into the file and stay the fallback on every load.
		Map<String, String> stringsFromFile = readStringsFile(stringsPath);
		stringsFromFile.putAll(newStrings);
		writeStringsFile(stringsFromFile, stringsPath);
	}

	@Override
	public Map<String, String> loadCountries() {
		// Same overlay as loadStrings, using the countries resource and file.
		final Map<String, String> baseCountries = readBaselineResource(countriesResId);
		final Map<String, String> countries = readStringsFile(countriesPath);
		baseCountries.putAll(countries);
		return baseCountries;
	}

	@Override
	public void saveCountries(Map<String, String> newCountries) {
		// Same merge-and-rewrite as saveStrings, applied to the countries file.
		Map<String, String> countriesFromFile = readStringsFile(countriesPath);
		countriesFromFile.putAll(newCountries);
		writeStringsFile(countriesFromFile, countriesPath);
	}

	private static Map<String, String> readBaselineResource(final int resId) {
		InputStream inputStream = null;
		try {
			final Resources resources = AppContext.getInstance().getContext().getResources();
			inputStream = resources.openRawResource(resId);
			final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			// The parsed tree is turned back into a JSON string so that resource and file reads
			// share the same parseJsonMap path.
			final JsonElement parsedContents = JsonParser.parseReader(inputStreamReader);
			final String json = parsedContents.toString();
			return parseJsonMap(json);

		} catch (final Resources.NotFoundException exception) {
			NPLog.e("Failed to read baseline strings from raw reasource " + resId + ": " + exception);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException exception) {
					NPLog.e("Failed to close raw resource stream: " + exception);
				}
			}
		}
		// Reached only when the resource id is not found; the caller can still putAll into the
		// fresh map.
		return new HashMap<String, String>();
	}

	private Map<String, String> readStringsFile(String path) {
		final File stringsFile = new File(path);
		// Before the first save there is no file, and an empty map lets loads fall back to the
		// baseline alone.
		if (!stringsFile.exists()) {
			return new HashMap<String, String>();
		}

		FileReader fileReader = null;
		try {
			fileReader = new FileReader(path);
			final JsonElement parsedContents = JsonParser.parseReader(fileReader);
			final String json = parsedContents.toString();
			return parseJsonMap(json);

		} catch (final FileNotFoundException e) {
			NPLog.e("Cant find Nextpeer strings file - " + stringsPath + ", Exception - " + e.getMessage());
		} finally {
			try {
				if (fileReader != null) {
					fileReader.close();
				}
			} catch (IOException exception) {
				NPLog.e("Failed to close file stream: " + exception);
			}
		}
		return new HashMap<String, String>();
	}

	private void writeStringsFile(Map<String, String> options, String path) {
		FileWriter fileWriter = null;
		final String jsonString;
		// A missing map is written as a JSON null
		if (options == null) {
			final StringWriter stringWriter = new StringWriter();
			gson.toJson(JsonNull.INSTANCE, stringWriter);
			jsonString = stringWriter.toString();
		} else {
			// Serializing by the map's runtime class writes a flat JSON object, for example
			// {"b":"3"}, which parseJsonMap reads back.
			jsonString = gson.toJson(options, options.getClass());
		}
		try {
			// FileWriter opened this way replaces any previous file content, so the full merged
			// map must be written every time.
			fileWriter = new FileWriter(path);
			fileWriter.write(jsonString);
			fileWriter.flush();
		} catch (final IOException e) {
			NPLog.e("Failed to write Nextpeer strings to file - " + stringsPath + ", Exception - " + e.getMessage());
		} finally {
			try {
				if (fileWriter != null) {
					fileWriter.close();
				}
			} catch (IOException e) {
				NPLog.e("Failed to close Nextpeer strings file, " + e);
			}
		}
	}

	private static HashMap<String, String> parseJsonMap(final String json) {
		final JsonElement rootElement = JsonParser.parseString(json);
		// The cast needs the root to be a JSON object; an array or primitive root throws
		// ClassCastException here.
		final JsonObject obj = (JsonObject) rootElement;
		final Set<Map.Entry<String, JsonElement>> entries = obj.entrySet();
		final Iterator<Map.Entry<String, JsonElement>> it = entries.iterator();

		final HashMap<String, String> optionsMap = new HashMap<String, String>();

		while (it.hasNext()) {
			final Map.Entry<String, JsonElement> me = it.next();
			// getAsString turns primitive values into text, so 5 becomes "5" and true becomes
			// "true".
			optionsMap.put(me.getKey(), me.getValue().getAsString());
		}
		return optionsMap;
	}
}
