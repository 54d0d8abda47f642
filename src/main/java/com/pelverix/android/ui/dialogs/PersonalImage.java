package com.pelverix.android.ui.dialogs;

/**
 * A stock avatar: the id the profile update sends and the URL of its image.
 */
public final class PersonalImage {

	private final String imageId;

	private final String imageUrl;

	public PersonalImage(String imageId, String imageUrl) {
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
