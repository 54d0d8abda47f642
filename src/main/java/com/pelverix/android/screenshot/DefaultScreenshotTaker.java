/*
 * Picks how screenshots are taken and builds a matching handler. The constructor first copies the
 * native library into place. Each createHandler call destroys any previous handler. A background
 * task then searches the shown window's views for a GLSurfaceView, retrying when in game. If one
 * is found it builds a GL handler, otherwise a handler that draws the view, and passes the new
 * handler to the completion.
 */
package com.pelverix.android.screenshot;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import bolts.Task;
import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.open.NPLog;

import java.util.concurrent.Callable;

/**
 * This class manages the screenshot taking.
 * 
 */
public final class DefaultScreenshotTaker implements NextpeerScreenshotTaker {

	/**
	 * Integer codes 1 to 5 for screenshot modes; getValues returns a clone, so a caller editing
	 * the result cannot change the shared VALUES array.
	 */
	protected static final class ScreenshotState {
		public static final int UNINITIALIZED = 1;
		public static final int BROKEN = 2;
		public static final int ANDROID_NATIVE = 3;
		public static final int GL_READ_PIXELS = 4;
		public static final int KHR_IMAGE = 5;
		private static final int[] VALUES = new int[] { UNINITIALIZED, BROKEN, ANDROID_NATIVE, GL_READ_PIXELS, KHR_IMAGE };

		public static int[] getValues() {
			return VALUES.clone();
		}
	}

	/**
	 * Reads null from the moment createHandler destroys the old handler until its background task
	 * assigns the new one.
	 */
	ScreenshotHandler handler;

	public DefaultScreenshotTaker(Context applicationContext) {
		this.handler = null;
		NativeLibraryLoader.load(applicationContext);
	}

	@Override
	public final void createHandler(final Context context, final boolean isInGame,
			final ScreenshotCreateHandlerCallback completion) {
		if (handler != null) {
			handler.destroy();
			handler = null;
		}
		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() {
				GLSurfaceView surfaceView;
				// In game, up to 5 tries with 200 ms sleeps between them, so at most about 800 ms
				// of waiting; otherwise one try with no sleep.
				int retriesLimit = isInGame ? 5 : 1;
				if ((surfaceView = findGlSurface(context, retriesLimit)) == null) {
					NPLog.i("Could not find GLSurfaceView, will fallback to native screenshot");
					handler = new NativeScreenshotHandler(context);
				} else {
					NPLog.i("Found GLSurfaceView, will use GL screenshot");
					handler = new NPGLScreenshotHandler(context, surfaceView, isInGame);
				}

				// The completion runs on the Task.BACKGROUND_EXECUTOR thread, not the caller's thread.
				if (completion != null) {
					completion.completed(handler);
				}

				return null;
			}
		});
	}

	/**
	 * Null on failure.
	 * 
	 * @param context
	 * @param numTries
	 * @return
	 */
	static GLSurfaceView findGlSurface(final Context context, final int numTries) {
		final int SLEEP_BETWEEN_TRIES_MILLIS = 200;
		View view;
		GLSurfaceView glView;
		// Tries count from 1 and the sleep only runs between tries, so numTries 1 never sleeps and
		// numTries 0 or less returns null without searching.
		for (int tryNum = 1; tryNum <= numTries; tryNum++) {
			if ((view = ViewFinder.findShownView(context.getApplicationContext())) != null) {
				if ((glView = ViewFinder.findGlSurfaceView(view)) != null) {
					NPLog.d("found GL surface on attempt " + tryNum);
					return glView;
				}
			}
			if (tryNum < numTries) {
				try {
					Thread.sleep(SLEEP_BETWEEN_TRIES_MILLIS);
				} catch (InterruptedException e) {
					NPLog.e("interrupted while waiting for GL surface");
					// An interrupt ends the search at once with null, which makes createHandler
					// fall back to the native handler.
					return null;
				}
			}
		}
		return null;
	}
}
