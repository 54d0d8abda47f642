package com.pelverix.android;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * COMPILE-TIME PLACEHOLDER of the screenshot taker interface: only the members that
 * ui/base/BackgroundImageManager and BackgroundScreenshotCallback call. Delete this file when the
 * real NextpeerScreenshotTaker is brought into the build.
 */
public interface NextpeerScreenshotTaker {

	void createHandler(Context context, boolean isInGame, ScreenshotCreateHandlerCallback callback);

	interface ScreenshotCreateHandlerCallback {
		void completed(ScreenshotHandler screenshotHandler);
	}

	interface ScreenshotHandler {
		void takeScreenshot(ScreenshotCallback callback);

		void destroy();

		interface ScreenshotCallback {
			void done(Bitmap screenshot);
		}
	}
}
