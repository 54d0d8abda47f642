/*
 * Writes one captured screenshot bitmap to its cache file on a background thread, using the
 * compression format and quality from the screenshot settings, then frees the bitmap.
 */
package com.pelverix.android.ui.sharemoments;

import android.graphics.Bitmap;

import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.ui.base.ImageUtils;

import java.io.File;
import java.util.concurrent.Callable;

final class BitmapSaveTask implements Callable {
	final Bitmap bitmap;
	final NPUserProfile.ScreenshotSettings settings;
	final File file;
	final ScreenshotBuffer buffer;

	BitmapSaveTask(final ScreenshotBuffer buffer, final Bitmap bitmap, final NPUserProfile.ScreenshotSettings settings, final File file) {
		this.buffer = buffer;
		this.bitmap = bitmap;
		this.settings = settings;
		this.file = file;
	}

	@Override
	public Object call() {
		ImageUtils.saveBitmap(bitmap, settings.getCompressFormat(), settings.quality, file);
		// Recycled only after the save, so the bitmap is unusable once this task has run.
		bitmap.recycle();
		return null;
	}
}
