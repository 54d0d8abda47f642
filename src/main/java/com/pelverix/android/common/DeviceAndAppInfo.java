package com.pelverix.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelverix.android.R;
import com.pelverix.android.open.NPLog;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The {@link DeviceAndAppInfo} holds basic information about the device and the application.
 * It is collected once, when the instance is initialized.
 */
public final class DeviceAndAppInfo {

	/**
	 * The singleton instance.
	 */
	private static DeviceAndAppInfo instance = null;

	/**
	 * The application context.
	 */
	private static Context appContext = null;


	private String androidId = "";
	/** The device ID. */
	private String deviceId = "";
	private String wifiMacAddress = "";
	private String serialNumber = "";

	/** The device model. */
	private String model = "";
	/** The device manufacturer. */
	private String manufacturer = "";
	/** The android OS release. */
	private String osRelease = "";
	/** The country the device is located at. */
	private String localeCountry = "";
	/** The language the device. */
	private String language = "";

	/** The Nextpeer identification key. */
	private String apiKey = "";
	/** The application version. */
	private String appVersion = "";
	private int pluginType = SdkConfig.PluginType.NP_PLUGIN_TYPE_NATIVE.getValue();
	/** The Nextpeer binary version. */
	private String sdkVersion = "";
	/** The platform identifier. */
	private int platformId = 0;

	private float screenDensity = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int screenLayout = 0;

	/** The network operator name */
	private String networkOperatorName = "";

	private String networkCountryIso = "";

	/** Mobile Country Code */
	private String mcc = "";
	/** Mobile Network Code */
	private String mnc = "";
	/** Wi-Fi check */
	private Boolean wifiConnected = false;

	private String installerPackage = "";

	private CharSequence appLabel = "";
	private String packageName = "";

	private String simSerialNumber = "";

	final private double unusedRatioB = 0;
	final private double unusedRatioC = 0;

	/**
	 * Retrieve the singleton instance.
	 * @return The singleton instance.
	 */
	public static DeviceAndAppInfo getInstance() {
		if (null == instance) {
			NPLog.warnToConsoleInAnyCase("Tried to access "
					+ DeviceAndAppInfo.class.getSimpleName()
					+ " without initialize it first");
		}

		return instance;
	}

	/**
	 * Initialize the device info instance,
	 * this call will retrieve all the required information from the device
	 * @param context The application context.
	 * @param apiKey The Nextpeer assigned API Key.
	 */
	public static void initialize(Context context, final String apiKey)
	{
		if (instance != null) return;

		instance = new DeviceAndAppInfo(context, apiKey);
	}

	/**
	 * Constructor.
	 * @param context
	 * @param apiKey
	 */
	private DeviceAndAppInfo(Context context, final String apiKey) {
		this.apiKey = apiKey;
		DeviceAndAppInfo.appContext = context;
		loadSettings();
	}

	/**
	 * Retrieve the device information.
	 */
	private void loadSettings() {
		try {
			int osVersion = DeviceInfo.getApiLevel();
			NPLog.i("ANDROID SDK VERSION: " + osVersion);
			androidId = DeviceInfo.getAndroidId(appContext);
			appVersion = DeviceInfo.getVersionName(appContext);
			appLabel = appContext.getPackageManager().getApplicationLabel(appContext.getApplicationInfo());
			model = Build.MODEL;
			manufacturer = DeviceInfo.getManufacturer();
			osRelease = Build.VERSION.RELEASE;
			localeCountry = Locale.getDefault().getCountry();
			language = Locale.getDefault().getLanguage();

			pluginType = SdkConfig.PluginType.NP_PLUGIN_TYPE_NATIVE.getValue();
			final Resources resources = appContext.getResources();
			final InputStream stream = resources.openRawResource(R.raw.np_properties);
			final Properties properties = new Properties();
			try {
				properties.load(stream);
			} finally {
				stream.close();
			}

			if (!properties.containsKey("plugin-type"))
			{
				NPLog.e("Someone messed with the properties file! plugin-type doesn't exist");
			}
			else
			{
				String pluginStringValue = properties.getProperty("plugin-type");
				if (pluginStringValue == null) {
					NPLog.e("Someone messed with the properties file! plugin-type doesn't exist");
				}
				else
				{
					try
					{
						pluginType = SdkConfig.PluginType.valueOf(pluginStringValue).getValue();
					}
					catch (IllegalArgumentException exception)
					{
						NPLog.e("Someone messed with the properties file! plugin-type value is corrupted (" + pluginStringValue + ").");
					}
				}
			}

			sdkVersion = "2.0.3";
			platformId = 4;

			try {
				deviceId = DeviceInfo.getDeviceId(appContext);
				TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
				if(null != telephonyManager)
				{
					networkOperatorName = telephonyManager.getNetworkOperatorName();
					networkCountryIso = telephonyManager.getNetworkCountryIso();
					if (null != telephonyManager.getNetworkOperator()
							&& (telephonyManager.getNetworkOperator().length() == 5 || telephonyManager
							.getNetworkOperator().length() == 6)
							) {
						mcc = telephonyManager.getNetworkOperator().substring(0, 3);
						mnc = telephonyManager.getNetworkOperator().substring(3);
					}
				}

				NPLog.i("deviceID: " + deviceId);
				boolean useRandomDeviceId = false;
				if(null == deviceId)
				{
					NPLog.e("Device id is null.");
					useRandomDeviceId = true;
				}
				else if(deviceId.length() == 0
						|| deviceId.equals("000000000000000")
						|| deviceId.equals("0")
						|| deviceId.toLowerCase(Locale.getDefault()).contains("unknown"))
				{
					NPLog.e("Device id is empty or an emulator.");
					useRandomDeviceId = true;
				}
				else
				{
					deviceId = deviceId.toLowerCase(Locale.getDefault());
				}

				serialNumber = DeviceInfo.getSerialNumber();

				if(useRandomDeviceId && !TextUtils.isEmpty(serialNumber))
				{
					useRandomDeviceId = false;
					deviceId = serialNumber;
					if(deviceId.length() == 0
							|| deviceId.equals("000000000000000")
							|| deviceId.equals("0")
							|| deviceId.toLowerCase(Locale.getDefault()).contains("unknown"))
					{
						NPLog.e("SERIAL: Device id is empty or an emulator.");
						useRandomDeviceId = true;
					}
					else
					{
						deviceId = deviceId.toLowerCase(Locale.getDefault());
					}
				}

				//This is not a real device, lets retrieve an old deviceId or create a new one.
				if(useRandomDeviceId)
				{
					final SharedPreferences preferences = appContext.getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
					final StringBuffer buffer = new StringBuffer();
					buffer.append("EMULATOR");

					deviceId = preferences.getString("npEmuDeviceId", null);
					if(null == deviceId || deviceId.equals(""))
					{
						final String charSet = "1234567890abcdefghijklmnopqrstuvw";
						for(int i=0; i< 32; i++)
						{
							int rand = ((int) (Math.random() * 100)) % 30;
							buffer.append(charSet.charAt(rand));
						}
						deviceId = buffer.toString().toLowerCase(Locale.getDefault());

						final SharedPreferences.Editor editor = preferences.edit();
						editor.putString("npEmuDeviceId", deviceId);
						editor.apply();
					}
				}
			}
			catch (Exception e)
			{
				NPLog.e("Error getting deviceID. e: " + e.toString());
				deviceId = null;
			}

			try
			{
				if (osVersion > Build.VERSION_CODES.CUPCAKE)
				{
					screenDensity = DeviceInfo.getScreenDensity(appContext);
					screenLayout = DeviceInfo.getScreenLayout(appContext);
					Point point = DeviceInfo.getScreenSize(appContext);
					screenWidth = point.x;
					screenHeight = point.y;
				}
			}
			catch (Exception e)
			{
				NPLog.e("Error getting screen density/dimensions/layout: " + e.toString());
			}

			wifiMacAddress = DeviceInfo.getWifiMacAddress(appContext);

			if(wifiMacAddress != null && wifiMacAddress.length() > 0)
			{
				wifiMacAddress = wifiMacAddress.toUpperCase(Locale.getDefault());
			}
			wifiConnected = DeviceInfo.isWifiConnection(appContext);
			simSerialNumber = DeviceInfo.getSimSerialNumber(appContext);
			packageName = appContext.getPackageName();
			installerPackage = appContext.getPackageManager().getInstallerPackageName(packageName);
		}
		catch (Exception e)
		{
			NPLog.e("Error initializing Nextpeer parameters.  e="+e.toString());
		}
	}

	/**
	 * Retrieve the Nextpeer API key.
	 * @return the Nextpeer API key
	 */
	public final String getApiKey() {
		return apiKey;
	}
	/**
	 * Retrieve current app Label
	 * @return the application Label
	 */
	public final CharSequence getAppLabel() {
		return appLabel;
	}

	/**
	 * Retrieve the Android ID.
	 * @return The Android ID.
	 */
	public final String getAndroidId() {
		return androidId;
	}
	/**
	 * Retrieve the device ID.
	 * @return The device ID.
	 */
	public final String getDeviceId() {
		return deviceId;
	}
	/**
	 * Retrieve the Wi-Fi MAC address.
	 * @return The Wi-Fi MAC address.
	 */
	public final String getWifiMacAddress() {
		return wifiMacAddress;
	}
	/**
	 * Retrieve Android serial number
	 * @return The device serial number.
	 */
	public final String getSerialNumber()
	{
		return serialNumber;
	}

	/**
	 * Retrieve SIM card serial number
	 * @return The SIM serial number.
	 */
	public final String getSimSerialNumber() {
		return simSerialNumber;
	}
	/**
	 * Retrieve Android smart phone model.
	 * @return The model of the smart phone.
	 */
	public final String getModel() {
		return model;
	}
	/**
	 * Retrieve Android smart phone manufacturer.
	 * @return The manufacturer of the smart phone.
	 */
	public final String getManufacturer() {
		return manufacturer;
	}
	/**
	 * Retrieve Android current OS version.
	 * @return Android OS version.
	 */
	public final String getOsRelease() {
		return osRelease;
	}
	/**
	 * Retrieve the device preferred language.
	 * @return The language of the device.
	 */
	public final String getLanguage() {
		return language;
	}
	/**
	 * Retrieve the application version name
	 * @return App version name.
	 */
	public final String getAppVersion() {
		return appVersion;
	}
	/**
	 * Retrieve the current mobile operator name.
	 * @return Mobile operator name.
	 */
	public final String getNetworkOperatorName() {
		return networkOperatorName;
	}
	/**
	 * Retrieve the SIM card MCC number.
	 * @return MCC number.
	 */
	public final String getMcc() {
		return mcc;
	}
	/**
	 * Retrieve the SIM card MNC number.
	 * @return MNC number.
	 */
	public final String getMnc() {
		return mnc;
	}
	/**
	 * Retrieve the screen density (DPI).
	 * @return The screen density.
	 */
	public final float getScreenDensity() {
		return screenDensity;
	}
	/**
	 * Retrieve the screen width.
	 * @return The screen width.
	 */
	public final int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * Retrieve the screen height.
	 * @return The screen height.
	 */
	public final int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Retrieve true if the device is on Wi-Fi.
	 * @return Wi-Fi flag.
	 */
	public final Boolean isWifiConnected() {
		return wifiConnected;
	}

	/**
	 * Retrieve the application packahe name
	 * @return Packahe name
	 */
	public final String getPackageName() {
		return packageName;
	}

	/**
	 * Retrieve the plugin type
	 * @return The plugin type value.
	 */
	public final int getPluginType()
	{
		return pluginType;
	}

	/**
	 * Retrieve the modern flow flag from the SDK configuration.
	 * @return The modern flow flag.
	 */
	public static int getModernFlag()
	{
		return SdkConfig.SDK_TYPE;
	}

	/**
	 * Retrieve the device platform from the SDK configuration.
	 * @return The device platform.
	 */
	public static int getDevicePlatform()
	{
		return SdkConfig.DEVICE_PLATFORM;
	}

	public final String getInstallerPackage() {
		return installerPackage;
	}
	public final String getSdkVersion() {
		return sdkVersion;
	}
	public final int getPlatformId() {
		return platformId;
	}

	public static Context getAppContext()
	{
		return appContext;
	}
}
