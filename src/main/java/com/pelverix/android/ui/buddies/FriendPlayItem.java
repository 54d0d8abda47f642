package com.pelverix.android.ui.buddies;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.buddy.BuddyInfo;
import com.pelverix.android.localization.StringService;

/**
 * Data class to hold information for a friend item.
 * 
 */
final class FriendPlayItem extends BaseBuddyItem {
	
	/**
	 * When true, the view holder shows the approved-friend label on this row.
	 */
	private final boolean approved;
	
	/**
	 * Create new friend play item using the provided buddy info instance.
	 */
	public FriendPlayItem(BuddyInfo buddyInfo, BuddyActionListener listener) {
		super(buddyInfo, listener);
		
		this.approved = buddyInfo.isApproved();
	}
	
	public final boolean isApproved() {
		
		return approved;
	}
	
	@Override
	protected final String getButtonText(final Resources resources) {
		return StringService.getInstance().getString(resources.getString(R.string.np__string_service_buddies_button_play_key));
	}

	@Override
	protected final int getButtonColor(final Resources resources) {
		
		return resources.getColor(R.color.np__palette_red);
	}
	
	@Override
	protected final boolean hasFlag() {
		
		// Friend rows never show a flag, so the view holder hides the flag view for them.
		return false;
	}
}
