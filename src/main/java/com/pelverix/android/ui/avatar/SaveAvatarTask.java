/*
 * Delivers the saved avatar file and its cropped bitmap to the picker's listener;
 * CropResultListener runs it on the UI thread after saving.
 */
package com.pelverix.android.ui.avatar;

import android.graphics.Bitmap;

import java.io.File;
import java.util.concurrent.Callable;

final class SaveAvatarTask implements Callable<Void> {

	final AvatarPicker avatarPicker;
	final Bitmap bitmap;
	final File file;
	
	SaveAvatarTask(AvatarPicker avatarPicker, File file, Bitmap bitmap) {
		this.avatarPicker = avatarPicker;
		this.file = file;
		this.bitmap = bitmap;
	}

	@Override
	public final Void call() {
		// The listener is not checked here, because CropResultListener schedules this task only
		// when the listener is set.
		avatarPicker.listener.onAvatarSaved(file, bitmap);
		return null;
	}
}
