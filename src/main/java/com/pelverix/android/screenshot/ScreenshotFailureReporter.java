/*
 * Sends the details of a failed KHR screenshot to the web service, after first turning off the KHR
 * image path in stored preferences. It sends the GL version, vendor, renderer and extension
 * strings, plus the log history. The response callback only logs success or failure.
 */
package com.pelverix.android.screenshot;

import com.pelverix.android.common.SecurePreferences;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.open.NPLog;

final class ScreenshotFailureReporter {
	/**
	 * Report a failed KHR screenshot attempt, together with the NP log history.
	 */
	public static void report(String glVersion, String glVendor, String glRenderer, String glExtensions) {
		// Clearing the KHR image flag
		SecurePreferences.getInstance().disableKhrImage();

		// May be null; it is passed on as is.
		String logHistory = NPLog.getInstance().getLogHistoryOrNull();
		WebServiceProvider.getInstance().logFailedScreenshot(glVersion, glVendor, glRenderer, glExtensions, logHistory, new ResponseCallback() {
			@Override
			public void onSuccess(JsonData response) {
				NPLog.d("Successfully reported failed KHR screenshot");
			}

			@Override
			public void onFailure(Throwable e, String responseString, Integer errorCode) {
				NPLog.e("Failed to report failed KHR screenshot - " + e.getMessage());
			}
		});
	}
}
