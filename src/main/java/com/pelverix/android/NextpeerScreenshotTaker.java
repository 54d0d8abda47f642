package com.pelverix.android;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Takes screenshots of the game for the SDK's screens. The game may set its own through
 * NextpeerConfiguration; otherwise the SDK's own one is used.
 */
public interface NextpeerScreenshotTaker {

	/**
	 * Takes screenshots of what is shown; made by createHandler.
	 */
	public interface ScreenshotHandler {

		/**
		 * Gets the screenshot taken; the bitmap is null when none could be taken.
		 */
		public interface ScreenshotCallback {
			public void done(Bitmap bitmap);
		}

		public void destroy();

		public boolean isTakingScreenshot();

		public void takeScreenshot(ScreenshotCallback callback);
	}

	/**
	 * Gets the handler once it is made.
	 */
	public interface ScreenshotCreateHandlerCallback {
		public void completed(ScreenshotHandler handler);
	}

	/**
	 * Makes a handler for the current screen and hands it to the completion.
	 * 
	 * @param context
	 * @param isInGame True while a tournament is being played
	 * @param completion
	 */
	public void createHandler(Context context, boolean isInGame, ScreenshotCreateHandlerCallback completion);
}
