/*
 * Supplies a blurred screenshot used as a UI background, loaded from a cache file when present and
 * otherwise captured on request. init creates the single instance, which registers on the default
 * EventBus so onEvent handles each ScreenshotRequestEvent. When nothing can be loaded and no
 * capture has finished, the request's callback waits in pendingCallback. Meanwhile a
 * BackgroundScreenshotCallback, given to the screenshot taker, sets the drawable, the flags and
 * the cache file. getBackgroundDrawable returns the result, or a transparent drawable when there
 * is none.
 */
package com.pelverix.android.ui.base;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.common.AppContext;
import com.pelverix.android.events.ScreenshotRequestEvent;
import com.pelverix.android.open.NPLog;

import java.io.File;

/**
 * Provides the background image resource
 */
public class BackgroundImageManager {
	
	private static BackgroundImageManager instance = null;
	
	private final Context context;

	ScreenshotRequestEvent.Callback pendingCallback;

	/**
	 * Set after any capture attempt ends, even a failed one, so later requests finish at once
	 * instead of capturing again.
	 */
	boolean screenshotFinished = false;

	/**
	 * Once true, loadBackground stops reading the cache file.
	 */
	boolean backgroundCaptured = false;
	
	private BitmapDrawable backgroundDrawable = null;
	
	public static void init(Context context) {
		if (instance != null) {
			return;
		}

		instance = new BackgroundImageManager(context);
	}

	public static BackgroundImageManager getInstance() {
		// The warning doesn't stop the call; null is returned until init has run.
		if (instance == null) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + BackgroundImageManager.class.getSimpleName() + " without initialize it first");
		}

		return instance;
	}
	
	private BackgroundImageManager(Context context) {
		this.context = context;
		EventBus.getDefault().register(this);
	}
	
	public Drawable getBackgroundDrawable() {
		if (!loadBackground()) {
			return new ColorDrawable(Color.TRANSPARENT);
		}
		
		return backgroundDrawable;
	}

	void setBackgroundBitmap(Bitmap bitmap) {
		Context context = AppContext.getInstance().getContext();
		backgroundDrawable = new BitmapDrawable(context.getResources(), bitmap);
	}
	
	private boolean loadBackground() {
		if (backgroundDrawable != null || backgroundCaptured) {
			return backgroundDrawable != null;
		}

		File backgroundFile = getBackgroundFile();
		Bitmap backgroundImage = null;
		if (backgroundFile.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel rather than 4, halving the memory for a full-screen
			// image; dithering softens the lost colour depth.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = true;
			
			backgroundImage = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath(), options);
		}
		
		if (backgroundImage == null) {
			return false;
		}

		backgroundCaptured = true;
		setBackgroundBitmap(backgroundImage);
		return backgroundDrawable != null;
	}

	File getBackgroundFile() {
		return new File(context.getCacheDir(), "npa_game_background.png");
	}

	public void onEvent(ScreenshotRequestEvent requestEvent) {
		// A capture starts only when none has finished and nothing could be loaded; every other
		// request completes at once.
		if (!screenshotFinished && !loadBackground()) {
			pendingCallback = requestEvent.getCallback();
			Context context = AppContext.getInstance().getContext();
			Nextpeer.getScreenshotTaker().createHandler(context, false, new BackgroundScreenshotCallback(this, context));
		} else {
			requestEvent.getCallback().onFinished();
		}
	}
	
}
