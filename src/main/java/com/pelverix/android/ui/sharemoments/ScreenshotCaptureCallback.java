package com.pelverix.android.ui.sharemoments;

import android.graphics.Bitmap;

import bolts.Task;
import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;

import java.io.File;

/**
 * Stores each captured bitmap in the next ring slot and advances the slot index and count. The
 * file itself is written on a background task.
 */
final class ScreenshotCaptureCallback implements NextpeerScreenshotTaker.ScreenshotHandler.ScreenshotCallback {
	/**
	 * Whether to use data from external storage or not.
	 */
	final boolean useExternal;

	/**
	 * The buffer we update.
	 */
	final ScreenshotBuffer buffer;

	/**
	 * Creates a new callback that uses only internal memory.
	 * 
	 * @param buffer
	 *            The buffer we update.
	 */
	ScreenshotCaptureCallback(final ScreenshotBuffer buffer) {
		this.buffer = buffer;
		// This is the only constructor, so captures always go to the internal slots.
		useExternal = false;
	}

	@Override
	public void done(final Bitmap bitmap) {
		if (bitmap == null) {
			// A failed capture (null bitmap) stops the timer, ending captures for this tournament.
			buffer.stopTimer();
			return;
		}

		final int count;
		final int index;
		if (useExternal == true) {
			count = buffer.externalCount;
			index = buffer.nextExternalIndex;
		} else {
			count = buffer.internalCount;
			index = buffer.nextInternalIndex;
		}

		boolean writeSucceeded = false;

		if (bitmap != null) {
			final File file = buffer.getFile(index, useExternal);
			// Counted as succeeded once the save is queued. The counters advance before the file
			// is actually written.
			writeSucceeded = true;
			// The file is also registered for deletion when the JVM exits normally.
			file.deleteOnExit();
			final NPUserProfile.ScreenshotSettings settings = UserProfileManager.getInstance().getUserProfile().screenshot;
			Task.callInBackground(new BitmapSaveTask(buffer, bitmap, settings, file));
		}

		/*
		 * In case of a write failure, for now we do nothing.
		 */
		if (writeSucceeded == false) {
			/*
			 * Nothing to do here...screenshot not saved
			 */
		} else {
			// Wraps the slot, overwriting the oldest file. With capacity 3, slot 2 is followed by
			// slot 0. Capacity is positive here because the timer is only scheduled when it is
			// above zero.
			int nextIndex = (index + 1) % buffer.capacity;

			if (useExternal == true) {
				buffer.nextExternalIndex = nextIndex;
			} else {
				buffer.nextInternalIndex = nextIndex;
			}

			// The count grows by one per shot but never beyond capacity, because overwritten slots
			// are not new files.
			final int nextCount = Math.min(buffer.capacity, count + 1);
			if (useExternal == true) {
				buffer.externalCount = nextCount;
			} else {
				buffer.internalCount = nextCount;
			}
		}
	}
}
