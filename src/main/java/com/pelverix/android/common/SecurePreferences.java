package com.pelverix.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pelverix.android.open.NPLog;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The {@link SecurePreferences} holds some basic information about the device, the Nextpeer assigned device ID,
 * the user ID and the session token (if exists).
 * The information is written securly to device preferences and will be recovered once the application is re-launched.
 */
public final class SecurePreferences {
	/**
	 * The singleton instance.
	 */
	private static SecurePreferences instance = null;

	/**
	 * Initialize the application context in order to get access to the local preferences and to an active context.
	 * @param context
	 */
	public static void initialize(Context context) {
		if (instance != null) return;

		instance = new SecurePreferences(context);
	}

	/**
	 * Retrieve the singleton instance.
	 * @return The singleton instance.
	 */
	public static SecurePreferences getInstance() {
		if (null == instance) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + SecurePreferences.class.getSimpleName()
					+ " without initialize it first");
		}

		return instance;
	}

	private static SharedPreferences preferences = null;
	
	private int launchSequence = 0;
	private int sequenceNumber = 0;

	private String storedDeviceId = null;
	private String lastApiUrl = null;
	private String userId = null;
	private String sessionToken = null;
	private String stringsCacheTime = null;
	private boolean authenticated = false;
	private boolean khrImageEnabled = true;

	/**
	 * Constructor.
	 * @param context
	 */
	private SecurePreferences(Context context) {
		preferences = context.getSharedPreferences("NPPrefrences", 0);
		storedDeviceId = preferences.getString("npDeviceId", null);
		lastApiUrl = decrypt(preferences.getString("npLUBU", null));
		userId = decrypt(preferences.getString("npUserId", null));
		sessionToken = decrypt(preferences.getString("npSessionToken", null));
		authenticated = preferences.getBoolean("npAuthenticated", false);
		stringsCacheTime = preferences.getString("npSLA", "0");

		final int launchSequence = preferences.getInt("npGSN", 0) + 1;
		preferences.edit().putInt("npGSN", launchSequence).apply();
		this.launchSequence = launchSequence;
		sequenceNumber = preferences.getInt("npNSN", 0);

		this.khrImageEnabled = preferences.getBoolean("npKHR", true);
	}
	/**
	 * Get & increase the next message sequence number.
	 * @return The next message sequence number.
	 */
	public final int nextSequenceNumber() {
		final int sequenceNumber = ++this.sequenceNumber;
		preferences.edit().putInt("npNSN", sequenceNumber).apply();
		return sequenceNumber;
	}
	/**
	 * Retrieve the launch sequence number.
	 * @return The launch sequence number.
	 */
	public final int getLaunchSequence() {
		return launchSequence;		
	}
	/**
	 * Retrieve the stored device ID (stored on the local device).
	 * @return The stored device ID or null if this is the first application launch.
	 */
	public final String getStoredDeviceId() {
		return storedDeviceId;
	}
	/**
	 * Set the new device ID.
	 * @param storedDeviceId
	 */
	public final void setStoredDeviceId(final String storedDeviceId) {
		this.storedDeviceId = storedDeviceId;
		preferences.edit().putString("npDeviceId", storedDeviceId).apply();
	}
	/**
	 * Retrieve the API URL that the SDK last used.
	 * @return The API URL that the SDK last used.
	 */
	public final String getLastApiUrl() {
		return lastApiUrl;
	}
	/**
	 * Set the API URL that the SDK uses.
	 * @param lastApiUrl
	 */
	public final void setLastApiUrl(final String lastApiUrl) {
		this.lastApiUrl = lastApiUrl;
		preferences.edit().putString("npLUBU", encrypt(lastApiUrl)).apply();
	}
	/**
	 * Retrieve the user Nextpeer ID.
	 * @return The user Nextpeer ID.
	 */
	public final String getUserId() {
		return userId;
	}
	/**
	 * Set the new user Nextpeer ID.
	 * @param userId
	 */
	public final void setUserId(final String userId) {
		this.userId = userId;
		preferences.edit().putString("npUserId", encrypt(userId)).apply();
	}
	/**
	 * Retrieve the session token.
	 * @return The session token.
	 */
	public final String getSessionToken() {
		return sessionToken;
	}
	/**
	 * Set the new session token.
	 * @param sessionToken
	 */
	public final void setSessionToken(final String sessionToken) {
		this.sessionToken = sessionToken;
		preferences.edit().putString("npSessionToken", encrypt(sessionToken)).apply();
	}
	/**
	 * Check if we are not in guest mode.
	 * @return True if we are logged in, false in any other case
	 */
	public final boolean isAuthenticated() {
		return authenticated;
	}
	/**
	 * Sets the authenticated state
	 * @param authenticated
	 */
	public final void setAuthenticated(final boolean authenticated) {
		this.authenticated = authenticated;
		preferences.edit().putBoolean("npAuthenticated", authenticated).apply();		
	}
	/**
	 * Returns the server time of the last strings download.
	 * @return stringsCacheTime
	 */
	public final String getStringsCacheTime() {
		return stringsCacheTime;
	}
	/**
	 * Sets the server time of the last strings download.
	 * @param stringsCacheTime
	 */
	public final void setStringsCacheTime(final String stringsCacheTime) {
		this.stringsCacheTime = stringsCacheTime;
		preferences.edit().putString("npSLA", this.stringsCacheTime).apply();	
	}
	/**
	 * Check if KHR image screenshots may be used.
	 * @return False once a KHR image screenshot has failed.
	 */
	public final boolean isKhrImageEnabled() {
		return khrImageEnabled;
	}
	/**
	 * A KHR image screenshot failed; use the other screenshot paths from now on.
	 */
	public final void disableKhrImage() {
		khrImageEnabled = false;
		preferences.edit().putBoolean("npKHR", khrImageEnabled).apply();
	}
	/**
	 * Encrypt a given string.
	 * @param value
	 * @return The encrypted string or null.
	 */
	private static String encrypt(final String value) {
		if (null == value) {
			return null;
		}

		try {
			final DeviceAndAppInfo info = DeviceAndAppInfo.getInstance();

			// Convert from Unicode to UTF-8
			byte[] utf8 = value != null ? value.getBytes("utf-8") : new byte[0];

			// Generate password
			SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(("PASSWORD_PREFIX_PLACEHOLDER" + info.getPackageName() + info.getApiKey()).toCharArray()));

			// Encrypt with the device ID as salt and 20 iterations
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(info.getDeviceId().getBytes("utf-8"), 20));
			byte[] encoded = cipher.doFinal(utf8);

			// Base64 transport
			return new String(Base64.encode(encoded, Base64.NO_WRAP), "utf-8");
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Decrypt a given string, if impossible to decrypt then will return null
	 * @param value
	 * @return Decrypted string or null
	 */
	private static String decrypt(final String value)
	{
		if (null == value) {
			return null;
		}

		try
		{
			DeviceAndAppInfo info = DeviceAndAppInfo.getInstance();
			byte[] base64 = value != null ? Base64.decode(value, 0) : new byte[0];

			// Derive the key
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = factory.generateSecret(new PBEKeySpec(("PASSWORD_PREFIX_PLACEHOLDER" + info.getPackageName() + info.getApiKey()).toCharArray()));

			// Decrypt
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(info.getDeviceId().getBytes("utf-8"), 20));
			byte[] decoded = cipher.doFinal(base64);

			// Decode using utf-8
			return new String(decoded, "utf-8");
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
