package com.pelverix.android.ui.elements;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.pelverix.android.R;
import com.pelverix.android.open.NPLog;

/**
 * A loading screen over the game while the dashboard starts. It is an overlay window, so an
 * application Context is enough. show runs on the UI thread; dismiss may come from any thread and
 * before show, in which case nothing is shown.
 */
public final class LaunchScreen {

	private final Context context;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private View view;

	private volatile boolean dismissed = false;

	public LaunchScreen(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Adds the loading window; call on the UI thread.
	 */
	public void show() {
		if (dismissed || view != null) {
			return;
		}
		view = LayoutInflater.from(context).inflate(R.layout.np__layout_launch_screen, null);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_TOAST,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		try {
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
		} catch (RuntimeException e) {
			// Platforms that refuse overlay windows to apps leave the launch without a loading
			// screen.
			NPLog.e("Failed to show the launch screen: " + e);
			view = null;
		}
	}

	/**
	 * Removes the loading window, or keeps a later show from adding it.
	 */
	public void dismiss() {
		dismissed = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
					view = null;
				}
			}
		});
	}
}
