package com.pelverix.android.ui.dialogs;

/**
 * COMPILE-TIME PLACEHOLDER of the stock avatar value (id, url) that profile/UserProfileManager
 * reads. Delete this file when ui/dialogs with the real PersonalImage is brought into the build.
 */
public final class PersonalImage {

	private final String imageId;
	private final String imageUrl;

	public PersonalImage(final String imageId, final String imageUrl) {
		this.imageId = imageId;
		this.imageUrl = imageUrl;
	}

	public String getImageId() {
		return imageId;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
