/*
 * Opens a square crop dialog for the given image URI on the picker's fragment manager and sends
 * the result to a CropResultListener; AvatarPicker runs it on the UI thread.
 */
package com.pelverix.android.ui.avatar;

import android.net.Uri;

import com.pelverix.android.open.ui.crop.NPCrop;

import java.util.concurrent.Callable;

final class CropAvatarTask implements Callable<Void> {

	final AvatarPicker avatarPicker;
	final Uri uri;
	
	CropAvatarTask(AvatarPicker avatarPicker, Uri uri) {
		this.avatarPicker = avatarPicker;
		this.uri = uri;
	}
	
	@Override
	public Void call() {
		
		final NPCrop crop = new NPCrop(avatarPicker.fragmentManager, uri);
		crop.asSquare().start(new CropResultListener(this));
		
		return null;
	}
}
