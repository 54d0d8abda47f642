/*
 * Receives the screenshot handler for a background capture, takes the screenshot and turns it into
 * the background of BackgroundImageManager, writing the manager's package-private fields directly.
 * Both the missing-handler path and the done path mark the capture finished and call the manager's
 * pending callback, so a waiting request completes whether the handler is missing, the bitmap is
 * null or the capture succeeds.
 */
package com.pelverix.android.ui.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import bolts.Task;
import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.open.NPLog;

import java.io.File;
import java.util.concurrent.Callable;

final class BackgroundScreenshotCallback implements NextpeerScreenshotTaker.ScreenshotCreateHandlerCallback {
	
	final BackgroundImageManager manager;

	final Context context;

	BackgroundScreenshotCallback(BackgroundImageManager manager, Context context) {
		this.manager = manager;
		this.context = context;
	}
	
	@Override
	public void completed(final NextpeerScreenshotTaker.ScreenshotHandler screenshotHandler) {
		if (screenshotHandler == null) {
			manager.screenshotFinished = true;
			NPLog.e("Failed to obtain screenshot handler for background image");
			if (manager.pendingCallback != null) {
				manager.pendingCallback.onFinished();
			}
			return;
		}

		screenshotHandler.takeScreenshot(new NextpeerScreenshotTaker.ScreenshotHandler.ScreenshotCallback() {
			
			@Override
			public void done(Bitmap screenshot) {
				manager.screenshotFinished = true;
				if (screenshot != null) {
					manager.backgroundCaptured = true;
					Bitmap background = ImageUtils.blurBitmap(context, screenshot);
					// Landscape and square images are turned upright: a 1280x720 blur becomes
					// 720x1280 after the 270-degree rotation.
					if (background.getHeight() <= background.getWidth()) {
						Matrix mat = new Matrix();
						mat.postRotate(270);
						background = Bitmap.createBitmap(background, 0, 0, background.getWidth(), background.getHeight(), mat, true);
					}
					
					manager.setBackgroundBitmap(background);
					
					if (background != null) {
						final Bitmap toSave = background;
						final File file = manager.getBackgroundFile();
						// Writing the JPEG at quality 0.4 runs on a background thread, so the
						// callback doesn't wait on disk work; a later loadBackground can read this
						// file.
						Task.callInBackground(new Callable<Object>() {

							@Override
							public Object call() {
								ImageUtils.saveBitmap(toSave, Bitmap.CompressFormat.JPEG, 0.4f, file);
								return null;
							}
						});
					}
					screenshot.recycle();
				}
				
				// The pending callback runs only after setBackgroundBitmap, so its handler already
				// sees the new drawable.
				if (manager.pendingCallback != null) {
					manager.pendingCallback.onFinished();
				}
				screenshotHandler.destroy();
			}
			
		});
	}

}
