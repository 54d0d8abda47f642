package com.pelverix.android.ui.buddies;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.buddy.UserSearchResult;

/**
 * Read-only item built from a UserSearchResult. It shows a flag on a white background and has no action
 * button, so null is passed to BuddyItem.
 */
public final class BuddyEntry extends BuddyItem {
	
	private final String userId;

	private final String name;

	private final String pictureUrl;

	private final String countryCode;

	public BuddyEntry(UserSearchResult item) {
		super(null);
		userId = item.getUserId();
		name = item.getName();
		pictureUrl = item.getImageUrl();
		countryCode = item.getCountryCode();
	}

	@Override
	public String getPictureUrl() {
		return pictureUrl;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public String getCountryCode() {
		return countryCode;
	}

	@Override
	protected boolean isButtonHidden() {
		return true;
	}

	@Override
	protected boolean hasFlag() {
		return true;
	}

	/**
	 * Button text and color are placeholders, since isButtonHidden returns true.
	 */
	@Override
	protected String getButtonText(Resources resources) {
		return null;
	}

	@Override
	protected int getButtonColor(Resources resources) {
		return 0;
	}

	@Override
	protected int getBackgroundResource() {
		return R.color.np__white;
	}

}
