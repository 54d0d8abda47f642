package com.pelverix.android.localization;

import android.content.Context;

import com.pelverix.android.R;
import com.pelverix.android.common.SecurePreferences;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.JsonParseException;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.open.NPLog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is responsible getting all the strings presented throughout the
 * library.
 * 
 */
public final class StringService {

	/**
	 * Class singleton
	 */
	private static StringService instance = null;

	private Map<String, String> strings;

	private final Map<String, Country> countries;

	private final StringStore store;

	
	public interface CitiesCallback{
		public void onCitiesLoaded(List<String> citites);
	}
	/**
	 * Initializes the class singleton, only actually does anything the first
	 * time it's called.
	 */
	public static void init(final Context context) {
		// Later calls are ignored whatever context they pass, so the first context fixes the file
		// paths.
		if (instance != null) {
			return;
		}

		instance = new StringService(context);
	}

	/**
	 * @return Returns the class singleton.
	 */
	public static StringService getInstance() {
		// Returns null when init has not run; callers must be ready for it.
		if (instance == null) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + StringService.class.getSimpleName()
					+ " without initialize it first");
		}
		return instance;
	}

	/**
	 * Order matters: stored strings and countries are loaded first so lookups work before any
	 * server reply. fetchStrings then asks the server for updates through a callback.
	 */
	private StringService(Context context) {
		strings = new HashMap<String, String>();
		countries = new HashMap<String, Country>();
		store = new FileStringStore(context.getFilesDir() + "/np__strings.json", R.raw.nplocalstrings,
				context.getFilesDir() + "/np__countries.json", R.raw.npcountries);
		loadStrings();
		loadCountries();
		fetchStrings();
	}

	/**
	 * A convenient method to use to get a proper client string to present.
	 * 
	 * @param key
	 *            the presented text
	 * @return return the proper string for the key
	 */
	public String getString(final String key) {
		// Falls back to the key itself, so a missing translation shows the key text rather than
		// null.
		String stringToPresent = key;

		if (strings.containsKey(key)) {
			stringToPresent = strings.get(key);
		} else {
			NPLog.e("String service - the key - " + key + " doesn't exist");
		}
		return stringToPresent;
	}

	/**
	 * @return The map of available countries.
	 */
	public Map<String, Country> getCountries() {
		return countries;
	}

	/**
	 * Sends the stored cache time and the device language. On success the server's currentTime becomes
	 * the new cache time.
	 */
	private void fetchStrings() {
		final SecurePreferences securePrefs = SecurePreferences.getInstance();
		String stringsCacheTime = securePrefs.getStringsCacheTime();
		String lang = Locale.getDefault().getLanguage();
		WebServiceProvider.getInstance().getClientStrings(stringsCacheTime , lang, new ResponseCallback() {

			@Override
			public void onSuccess(final JsonData response) {

				NPLog.d("Get client strings ended successfully.");

				// Get the strings
				try {
					final Map<String, ?> strings = response.getMap("strings");
					if (strings != null) {
						Map<String, String> toStore = new HashMap<String, String>();
						for (Map.Entry<String, ?> entry : strings.entrySet()) {
							toStore.put(entry.getKey(), (String) entry.getValue());
						}
						store.saveStrings(toStore);
						// Reload so the in-memory map becomes baseline plus the merged file.
						loadStrings();
					}
				} catch (JsonParseException exception) {
					NPLog.e("Get strings failed to parse string response with error: " + exception.getMessage());
				}

				// Get the countries
				try {
					final Map<String, ?> countries = response.getMap("countries");
					if (countries != null) {
						Map<String, String> toStore = new HashMap<String, String>();
						for (Map.Entry<String, ?> entry : countries.entrySet()) {
							toStore.put(entry.getKey(), (String) entry.getValue());
						}
						store.saveCountries(toStore);
						// this.countries is only added to, never cleared, so countries from earlier loads
						// stay in the map.
						loadCountries();
					}
				} catch (JsonParseException exception) {
					NPLog.e("Get countries failed to parse response with error: " + exception.getMessage());
				}

				// Get the strings cache time
				try {
					// Stored even when strings or countries failed to parse above.
					final String currentTime = response.getString("currentTime");
					SecurePreferences.getInstance().setStringsCacheTime(currentTime);
				} catch (JsonParseException exception) {
					NPLog.e("Get Strings failed to parse cacheTime response with error: " + exception.getMessage());
				}

			}

			// On failure the stored strings, countries and cache time stay unchanged.
			@Override
			public void onFailure( Throwable exception,  String errorString,  Integer errorCode) {
				NPLog.d("Failed to fetch strings.");
			}
		});		
	}
	
	public void fetchCities(String countryCode,String cityPrefix,final CitiesCallback callback){
		WebServiceProvider.getInstance().getCities(countryCode, cityPrefix, new ResponseCallback() {

			@Override
			public void onSuccess(final JsonData response) {

				NPLog.d("Get Cities ended successfully.");

				// Get the cities
				List<String> cities = null;
				try {
					cities = response.getStringList("cities");
				} catch (JsonParseException exception) {
					NPLog.e("Get countries failed to parse response with error: " + exception.getMessage());
				}
				// The callback gets null when the cities fail to parse, as when the request fails.
				if (callback!=null){
					callback.onCitiesLoaded(cities);
				}
				
			}

			@Override
			public void onFailure( Throwable exception,  String errorString,  Integer errorCode) {
				NPLog.d("Failed to fetch cities list.");
				if (callback != null) {
					callback.onCitiesLoaded(null);
				}
			}
		});

	}
	

	private void loadStrings() {
		strings = store.loadStrings();
	}

	/**
	 * Wraps each stored pair in a LocalizedCountry and overwrites any entry with the same key.
	 */
	private void loadCountries() {
		final Map<String, String> countries = store.loadCountries();
		for (final Map.Entry<String, String> entry : countries.entrySet()) {
			this.countries.put(entry.getKey(),
					new LocalizedCountry(entry.getKey(), entry
							.getValue().toString()));
		}
	}
}
