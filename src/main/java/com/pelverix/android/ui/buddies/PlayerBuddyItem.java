/*
 * Row data for one entry in a user's buddies list, whose button depends on two flags set once in
 * the constructor. The viewer's own row is disabled and grey; other rows are red with a Play label
 * when online, or green with an Add label otherwise. Every row asks for a country flag.
 */
package com.pelverix.android.ui.buddies;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.buddy.BuddyInfo;
import com.pelverix.android.buddy.BuddyManager.BuddyStatus;
import com.pelverix.android.localization.StringService;

/**
 * Data class to hold information for a single player buddy item.
 * 
 */
final class PlayerBuddyItem extends BaseBuddyItem {
	
	private final boolean isOnline;
	private final boolean isSelf;

	public PlayerBuddyItem(final BuddyInfo buddyInfo, BuddyStatus status, boolean isSelf, BuddyActionListener listener) {
		super(buddyInfo, listener);
		
		// Online means any status other than UNAVAILABLE; UserProfileBuddiesDialog always passes
		// UNAVAILABLE for the viewer's own row.
		this.isOnline = status != BuddyStatus.UNAVAILABLE;
		this.isSelf = isSelf;
	}
	
	@Override
	protected final boolean isEnabled() {
		
		return !isSelf;
	}
	
	@Override
	protected final boolean hasFlag() {
		
		return true;
	}
	
	@Override
	protected final String getButtonText(final Resources resources) {
		if (isOnline) {
			return StringService.getInstance().getString(resources.getString(R.string.np__string_service_player_buddies_button_play_key));
		} else {
			return StringService.getInstance().getString(resources.getString(R.string.np__string_service_player_buddies_button_add_key));
		}
	}

	@Override
	protected final int getButtonColor(final Resources resources) {
		
		// Self is tested first, so grey wins over the online colour.
		if (isSelf) {
			return resources.getColor(R.color.np__grey);
		} else if (isOnline) {
			return resources.getColor(R.color.np__palette_red);
		} else {
			return resources.getColor(R.color.np__palette_green);
		}
	}
}
