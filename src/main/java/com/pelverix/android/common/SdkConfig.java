/*
 * Gives the SDK its fixed codes and its service addresses. The three constants are computed once
 * when the class loads; each address getter reads a JVM system property on every call and falls
 * back to a built-in default when it is unset.
 */
package com.pelverix.android.common;

/**
 * Stores configuration for the SDK and provides the SDK with this information.
 */
public final class SdkConfig {

	// Constant configuration parameters
	public static final int DEVICE_PLATFORM = DevicePlatformType.NPDevicePlatformType_Android.getValue();
	public static final int SDK_TYPE = SdkType.NPSDK_Free.getValue();
	/**
	 * Set from DeviceInfo.getApiLevel at class load and never refreshed.
	 */
	public static final int API_LEVEL = DeviceInfo.getApiLevel();

	/**
	 * SDK's web-service API URL
	 */
	public static String getApiUrl() {
		return System.getProperty("np.api.url", "https://apitest.vendor.example/v3/");
	}

	/**
	 * CAIN server URL
	 */
	public static String getCainUrl() {
		return System.getProperty("np.cain.url", "https://cain-test.vendor.example");
	}

	/**
	 * SDK's analytics engine URL
	 */
	public static String getAnalyzeUrl() {
		return System.getProperty("np.analyze.url", "http://android-test.vendor.example:8441/analyze-a.php");
	}

	enum PluginType {
		NP_PLUGIN_TYPE_NATIVE(1), NP_PLUGIN_TYPE_UNITY(2), NP_PLUGIN_TYPE_COCOS2DX(3);

		/**
		 * Each enum constant carries the int code given in its declaration, which getValue
		 * returns.
		 */
		private int value;

		private PluginType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	enum DevicePlatformType {
		NPDevicePlatformType_iOS(0), NPDevicePlatformType_Android(1);

		private int value;

		private DevicePlatformType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	};

	enum SdkType {
		NPSDK_Free(1), NPSDK_Enterprise(2);

		private int value;

		private SdkType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

}
