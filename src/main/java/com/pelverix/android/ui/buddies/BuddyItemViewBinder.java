package com.pelverix.android.ui.buddies;

import android.content.res.Resources;
import android.view.View;

/**
 * Binds buddy items to the rows of the buddies lists. Each row keeps its
 * {@link BuddyItemViewHolder} in its tag, so a recycled row reuses it.
 *
 */
final class BuddyItemViewBinder {

	private static final BuddyItemViewBinder instance = new BuddyItemViewBinder();

	private BuddyItemViewBinder() {
	}

	public static BuddyItemViewBinder getInstance() {
		return instance;
	}

	/**
	 * Binds the item to the row and returns the row.
	 */
	public final View bindView(View row, BuddyItem item, Resources resources) {
		BuddyItemViewHolder holder = (BuddyItemViewHolder) row.getTag();
		if (holder == null) {
			holder = new BuddyItemViewHolder(row);
			row.setTag(holder);
		}

		holder.bind(item, resources);
		return row;
	}
}
