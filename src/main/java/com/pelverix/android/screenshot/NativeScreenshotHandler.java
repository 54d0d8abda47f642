/*
 * Takes a screenshot on a background task by building the drawing cache of the first shown window
 * view. The callback gets a copy of that bitmap, or null. The flag is set before the task starts
 * and cleared after the callback returns, so isTakingScreenshot stays true for the whole capture.
 * Reads are lock-free through volatile, and writes go through the synchronized setter.
 */
package com.pelverix.android.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import bolts.Task;
import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.open.NPLog;

import java.util.concurrent.Callable;

final class NativeScreenshotHandler implements NextpeerScreenshotTaker.ScreenshotHandler {

	final Context context;
	private volatile boolean takingScreenshot = false;

	public NativeScreenshotHandler(Context context) {
		super();
		this.context = context;
	}

	@Override
	public final void destroy() {
		// No-op
	}

	@Override
	public final boolean isTakingScreenshot() {
		return takingScreenshot;
	}

	final synchronized void setTakingScreenshot(boolean value) {
		takingScreenshot = value;
	}

	@Override
	public final void takeScreenshot(final ScreenshotCallback callback) {
		// A null callback returns before the flag is set, so nothing starts.
		if (callback == null) {
			return;
		}

		setTakingScreenshot(true);

		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() {
				Bitmap bitmap = null;
				View view;
				if ((view = ViewFinder.findShownView(context.getApplicationContext())) != null) {
					view.setDrawingCacheEnabled(true);
					view.buildDrawingCache();
					// The callers recycle what they get: they get a copy, the cache stays the view's.
					Bitmap cache = view.getDrawingCache();
					bitmap = cache == null ? null : cache.copy(cache.getConfig(), false);
				}

				if (bitmap == null) {
					NPLog.e("Can't take screenshot - view has failed");
				}

				// Runs on the background thread, with null when no view is shown or the cache is
				// empty.
				callback.done(bitmap);

				setTakingScreenshot(false);

				return null;
			}
		});
	}
}
