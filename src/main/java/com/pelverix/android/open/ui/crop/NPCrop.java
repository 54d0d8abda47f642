/*
 * Builds and shows an image-crop dialog through a fluent chain. The constructor creates the dialog
 * and stores the image URI, the chained setters forward aspect and maximum size to that one
 * dialog, and start shows it with the result listener.
 */
package com.pelverix.android.open.ui.crop;

import android.net.Uri;
import android.support.v4.app.FragmentManager;

public class NPCrop {

	private NPDialogFragmentCropImage cropDialog;
	private FragmentManager fragmentManager;
	
	public NPCrop(FragmentManager fragmentManager, Uri imageUri) {
		this.fragmentManager = fragmentManager;
		this.cropDialog = new NPDialogFragmentCropImage();
		
		this.cropDialog.putUriInBundle(imageUri);
	}
	
	public NPCrop withAspect(int aspectX, int aspectY) {
		this.cropDialog.setAspect(aspectX, aspectY);
		return this;
	}
	
	/**
	 * Shorthand for withAspect(1, 1).
	 */
	public NPCrop asSquare() {
		this.cropDialog.setAspect(1, 1);
		return this;
	}
	
	public NPCrop withMaxSize(int maxX, int maxY) {
		this.cropDialog.setMaxSize(maxX, maxY);
		return this;
	}
	
	/**
	 * Call the setters before this, since they configure the dialog being shown.
	 */
	public void start(NPDialogFragmentCropImage.OnImageCroppedListener onImageCroppedListener) {
		this.cropDialog.show(this.fragmentManager, "NPDialogFragmentCropImage", onImageCroppedListener);
	}
}
