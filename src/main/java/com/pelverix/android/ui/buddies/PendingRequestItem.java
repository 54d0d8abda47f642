/*
 * Row data for an incoming buddy request: name, picture and country come from the request's
 * details, the button reads Accept in green, and no flag is shown.
 */
package com.pelverix.android.ui.buddies;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.buddy.BuddyRequest;
import com.pelverix.android.localization.StringService;

/**
 * Data class to hold information for a pending buddy request item.
 * 
 */
final class PendingRequestItem extends BaseBuddyItem {
	
	/**
	 * Sort key: BuddyListAdapter puts pending requests above all other rows, with a later
	 * opened-at time first.
	 */
	private final Long requestTime;
	
	public PendingRequestItem(final BuddyRequest buddyRequest, BuddyActionListener listener) {
		super(buddyRequest.getDetails(), listener);
		
		this.requestTime = buddyRequest.getOpenedAt();
	}
	
	@Override
	protected final String getButtonText(final Resources resources) {
		return StringService.getInstance().getString(resources.getString(R.string.np__string_service_buddies_button_accept_key));
	}

	@Override
	protected final int getButtonColor(final Resources resources) {
		
		return resources.getColor(R.color.np__palette_green);
	}
	
	@Override
	protected final boolean hasFlag() {
		
		return false;
	}
	
	public final Long getRequestTime() {
		
		return requestTime;
	}
}
