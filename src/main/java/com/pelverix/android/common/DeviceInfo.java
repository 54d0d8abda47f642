/*
 * Reads device and app facts from the Android framework: API level, identifiers, manufacturer, app
 * version, screen metrics and network type. Each identifier reader first checks, on API levels
 * that support the check, that the hardware feature exists, then that the app holds the needed
 * permission, and returns null when either is missing. Fields absent on older releases are read by
 * reflection so the class still loads there. Many guards use SdkConfig.API_LEVEL, which itself
 * comes from getApiLevel, so the first use of those methods triggers the API level lookup.
 */
package com.pelverix.android.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.pelverix.android.common.util.Reflect;
import com.pelverix.android.open.NPLog;

import java.lang.reflect.Field;
import java.util.Locale;

final class DeviceInfo {

	/**
	 * Parameter types and arguments passed to hasSystemFeature by reflection; the call takes one
	 * String feature name.
	 */
	private static final Class<?>[] STRING_PARAM_TYPES = new Class[] {
		String.class
	};

	private static final Object[] WIFI_FEATURE_ARGS = new Object[] {
		"android.hardware.wifi"
	};

	private static final Object[] TELEPHONY_FEATURE_ARGS = new Object[] {
		"android.hardware.telephony"
	};

	/**
	 * Get Android API level. Uses an integer version for backwards compatibility
	 * with old apis that do not define the value.
	 */
	static int getApiLevel() {
		// Default returned when neither field can be read.
		int apiLevel = 3;
		try {
			final Field field = Build.VERSION.class.getField("SDK");
			// The SDK field is a String, so it is parsed; if it is missing or not a number, the
			// catch below tries the int SDK_INT field instead.
			apiLevel = Integer.parseInt((String) field.get(null));
		} catch (final Exception e) {
			NPLog.w("getApiLevel Caught exception " + e);
			try {
				final Field fieldInt = Build.VERSION.class.getField("SDK_INT");
				apiLevel = fieldInt.getInt(null);
			} catch (final Exception ee) {
				NPLog.w("getApiLevel Caught exception " + ee);
			}
		}

		return apiLevel;
	}

	public static String getAndroidId(final Context context) {
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null id and one specific fixed value, compared case-insensitively, are both reported
		// as no id.
		if (androidId == null || androidId.toLowerCase(Locale.getDefault()).equals("9774d56d682e549c")) {
			return null;
		}

		return androidId;
	}

	public static String getSerialNumber() {
		String serialNumber = null;
		// API Level < 9 does not define constant SERIAL
		if (SdkConfig.API_LEVEL >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				final Field serialField = Build.class.getField("SERIAL");
				serialNumber = (String) serialField.get(null);
			} catch (final Exception e) {
				// Any reflection failure is rethrown unchecked, whereas getManufacturer logs it
				// and keeps its default.
				throw new RuntimeException(e);
			}
		}

		return serialNumber;
	}

	public static String getDeviceId(final Context context) {
		// Devices without telephony have no device id to read.
		if (SdkConfig.API_LEVEL >= Build.VERSION_CODES.ECLAIR_MR1) {
			final PackageManager pm = context.getPackageManager();
			// Called by reflection so the class does not bind directly to hasSystemFeature.
			final Boolean hasPhoneFeature = (Boolean) Reflect.invokeMethod(pm, "hasSystemFeature", STRING_PARAM_TYPES, TELEPHONY_FEATURE_ARGS);
			if (!hasPhoneFeature) {
				NPLog.i("Device does not have telephony; cannot read telephony id");
				return null;
			}
		}

		String deviceId = null;
		// Without READ_PHONE_STATE the id is not read and null is returned.
		if (context.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyManager.getDeviceId();
		} else {
			NPLog.w("Application does not have permission READ_PHONE_STATE; determining device id is not possible.  Please consider requesting READ_PHONE_STATE in the AndroidManifest");
		}

		return deviceId;
	}

	public static String getWifiMacAddress(final Context context) {
		if (SdkConfig.API_LEVEL >= Build.VERSION_CODES.FROYO) {
			final PackageManager pm = context.getPackageManager();
			final Boolean hasWifiFeature = (Boolean) Reflect.invokeMethod(pm, "hasSystemFeature", STRING_PARAM_TYPES, WIFI_FEATURE_ARGS);
			if (!hasWifiFeature) {
				NPLog.i("Device does not have Wi-Fi; cannot read Wi-Fi MAC");
				return null;
			}
		}

		String wifiMacAddress = null;
		if (context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			final WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			// A null connection info leaves the address null.
			if (wifiInfo != null) {
				wifiMacAddress = wifiInfo.getMacAddress();
			}
		} else {
			NPLog.i("Application does not have permission ACCESS_WIFI_STATE; determining MAC address is not possible.");
		}

		return wifiMacAddress;
	}

	public static String getSimSerialNumber(final Context context) {
		if (SdkConfig.API_LEVEL >= Build.VERSION_CODES.ECLAIR_MR1) {
			final PackageManager pm = context.getPackageManager();
			final Boolean hasPhoneFeature = (Boolean) Reflect.invokeMethod(pm, "hasSystemFeature", STRING_PARAM_TYPES, TELEPHONY_FEATURE_ARGS);
			if (!hasPhoneFeature) {
				NPLog.i("Device does not have telephony; cannot read telephony id");
				return null;
			}
		}

		String simSerialNumber = null;
		if (context.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			simSerialNumber = telephonyManager.getSimSerialNumber();
		} else {
			NPLog.w("Application does not have permission READ_PHONE_STATE; determining sim serial number is not possible.  Please consider requesting READ_PHONE_STATE in the AndroidManifest");
		}

		return simSerialNumber;
	}

	public static String getManufacturer() {
		// Returned when the field is not defined or reading it fails.
		String manufacturer = "unknown";
		// API Level <= 3 does not define constant MANUFACTURER
		if (SdkConfig.API_LEVEL > Build.VERSION_CODES.CUPCAKE) {
			try {
				final Field manufacturerField = Build.class.getField("MANUFACTURER");
				manufacturer = (String) manufacturerField.get(null);
			} catch (final Exception e) {
				NPLog.w("getManufacturer Caught exception " + e);
			}
		}

		return manufacturer;
	}

	public static String getVersionName(final Context context) {
		final PackageManager manager = context.getPackageManager();
		try {
			final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			final String versionName = info.versionName;
			// A missing versionName gives "unknown"; a package name that is not found is rethrown
			// unchecked.
			if (versionName == null) {
				NPLog.w("versionName was null--is a versionName attribute set in the Android Manifest?");
				return "unknown";
			}

			return versionName;
		} catch (final PackageManager.NameNotFoundException exception) {
			throw new RuntimeException(exception);
		}
	}

	public static float getScreenDensity(final Context context) {
		final DisplayMetrics metrics = new DisplayMetrics();
		final WindowManager windowMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowMan.getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	public static int getScreenLayout(final Context context) {
		final Configuration config = context.getResources().getConfiguration();
		// Masks off every bit but the screen size class, so the result is one of the Configuration
		// SCREENLAYOUT_SIZE values.
		return config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static Point getScreenSize(final Context context) {
		final Point size = new Point();
		final WindowManager windowMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics metrics = new DisplayMetrics();
		windowMan.getDefaultDisplay().getMetrics(metrics);
		// Pixel counts are divided by density to give density-independent units, then truncated;
		// for example, 1920 pixels at density 3.0 gives 640.
		size.x = (int) (metrics.heightPixels / metrics.density);
		size.y = (int) (metrics.widthPixels / metrics.density);
		// Orientation has to be considered, normalizing here instead of in each
		// place it should be used.
		final Configuration config = context.getResources().getConfiguration();
		// For example, x 640 and y 360 become x 360 and y 640 in landscape.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			final int w = size.x;
			size.x = size.y;
			size.y = w;
		}

		return size;
	}

	public static boolean isWifiConnection(final Context context) {
		boolean wifiConnection = false;
		try {
			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				if (cm.getActiveNetworkInfo() != null) {
					switch (cm.getActiveNetworkInfo().getType()) {
					case ConnectivityManager.TYPE_WIFI:
					// WiMAX counts as a Wi-Fi connection; every other network type gives false.
					case ConnectivityManager.TYPE_WIMAX:
						wifiConnection = true;
						break;

					default:
						wifiConnection = false;
					}

					NPLog.i("connectivity: " + cm.getActiveNetworkInfo().getType());
				}
			}
		} catch (final Exception e) {
			// Any exception is logged and the method returns false, as it also does when there is
			// no connectivity service or no active network.
			NPLog.e("isWifiConnection error: " + e.toString());
		}

		return wifiConnection;
	}
}
