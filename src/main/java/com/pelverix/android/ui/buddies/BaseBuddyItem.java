package com.pelverix.android.ui.buddies;

import com.pelverix.android.buddy.BuddyInfo;

/**
 * Base buddy info class, used to hold data relevant to a single buddy item.
 * 
 */
abstract class BaseBuddyItem extends BuddyItem {

	private final String pictureUrl;
	private final String name;
	private final String userId;
	private final String countryCode;

	/**
	 * Create a new base buddy item using the provided buddy info.
	 */
	public BaseBuddyItem(BuddyInfo buddyInfo, BuddyActionListener listener) {
		super(listener);

		// These values are read from buddyInfo once and kept. A null from any getter is stored and
		// returned as is.
		this.userId = buddyInfo.getUserId();
		this.name = buddyInfo.getName();
		this.pictureUrl = buddyInfo.getImageUrl();
		this.countryCode = buddyInfo.getCountryCode();
	}
	
	@Override
	public final String getPictureUrl() {
		
		return pictureUrl;
	}

	@Override
	public final String getName() {
		
		return name;
	}
	
	@Override
	public final String getUserId() {
		
		return userId;
	}
	
	@Override
	public final String getCountryCode() {
		
		return countryCode;
	}
}
