/*
 * Takes the crop dialog's outcome: a cancel ends in onCancel, and a cropped bitmap is saved into
 * the picker's photoFile off the UI thread before it is reported.
 */
package com.pelverix.android.ui.avatar;

import android.graphics.Bitmap;

import bolts.Task;
import com.pelverix.android.open.ui.crop.NPDialogFragmentCropImage;
import com.pelverix.android.ui.base.ImageUtils;

import java.util.concurrent.Callable;

final class CropResultListener implements NPDialogFragmentCropImage.OnImageCroppedListener {

	final CropAvatarTask cropTask;
	
	CropResultListener(CropAvatarTask cropTask) {
		this.cropTask = cropTask;
	}
	
	@Override
	public final void dismiss() {
		// Intentionally do nothing
	}
	
	@Override
	public final void cancel() {
		// Ends the pick as a cancel via AvatarPicker.notifyFailed.
		cropTask.avatarPicker.notifyFailed(false);
	}
	
	@Override
	public final void onImageCropped(final Bitmap bitmap) {
		
		// Compressing and writing the bitmap runs on a background thread, while the listener is
		// later reached on the UI thread.
		Task.callInBackground(new Callable<Void>() {

			@Override
			public final Void call() {
				final AvatarPicker avatarPicker = cropTask.avatarPicker;
				
				if (bitmap == null) {
					avatarPicker.notifyFailed(true);
					return null;
				}
				
				// Got the cropped bitmap, let's use it
				// Make sure we have a file to save
				if (avatarPicker.photoFile == null) {
					// The photo path already holds a file here, so the pick path is the one that
					// creates it now.
					avatarPicker.photoFile = avatarPicker.createTempImageFile(avatarPicker.avatarSettings.getCompressFormat());
				}
				
				// Now save the file
				ImageUtils.saveBitmap(bitmap, avatarPicker.avatarSettings.getCompressFormat(), avatarPicker.avatarSettings.quality, avatarPicker.photoFile);
				if (avatarPicker.listener != null) {
					// The listener check here lets SaveAvatarTask call the listener without one of
					// its own.
					Task.call(new SaveAvatarTask(avatarPicker, avatarPicker.photoFile, bitmap), Task.UI_THREAD_EXECUTOR);
				}
				
				return null;
			}
		});
	}

}
