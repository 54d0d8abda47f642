package com.pelverix.android.ui.buddies;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.AppContext;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPCircularImageView;

import java.util.Locale;

/**
 * Used to store references to controls in the buddies list item view.
 *
 */
final class BuddyItemViewHolder {
	
	// View attributes.
	private final View itemView;
	private final NPCircularImageView picture;
	private final TextView nameView;
	private final NPButton actionButton;
	private final ImageView flagView;
	private TextView newFriendLabel;
	
	// Current user ID shown in view.
	private String currentUserId;
	
	/**
	 * Create view holder for buddy item views.
	 */
	public BuddyItemViewHolder(View itemView) {
		this.itemView = itemView;
		this.picture = (NPCircularImageView) itemView.findViewById(R.id.np__buddies_list_item_picture);
		this.nameView = (TextView) itemView.findViewById(R.id.np__buddies_list_item_name);
		this.actionButton = (NPButton) itemView.findViewById(R.id.np__buddies_list_item_button);
		this.flagView = (ImageView) itemView.findViewById(R.id.np__buddies_list_item_flag);
		this.newFriendLabel = (TextView) itemView.findViewById(R.id.np__buddies_list_item_new_friend_lable);
	}
	
	/**
	 * Binds the buddy item view to this view holder, customizes the view contents and layout.
	 */
	public final void bind(final BuddyItem item, Resources resources) {
		// The click handler reads this field rather than the item. A recycled row therefore
		// reports the user it was last bound to.
		this.currentUserId = item.getUserId();
		this.itemView.setBackgroundResource(item.getBackgroundResource());
		
		// Set profile picture.
		final String pictureUrl = item.getPictureUrl();
		// A null or empty URL shows the default profile picture instead of starting a load.
		if (TextUtils.isEmpty(pictureUrl)) {
			this.picture.setImageResource(R.drawable.np__ic_default_player_profile);
		} else {
			ImageLoader.getInstance().load(pictureUrl, this.picture);
		}
		
		// Set name.
		String name = item.getName();
		if (!TextUtils.isEmpty(name)) {
			this.nameView.setText(name);
		}
		
		// Set button color and label.
		this.actionButton.setColor(item.getButtonColor(resources));
		this.actionButton.setText(item.getButtonText(resources));
		
		// Show/hide button.
		if (item.isButtonHidden()) {
			this.actionButton.setVisibility(View.GONE);
		} else {
			this.actionButton.setVisibility(View.VISIBLE);
			
			// Set enabled state and click listener, if any.
			if (item.isEnabled()) {
				this.actionButton.setEnabled(true);
				// A new listener is set on every bind. It replaces the one left from the row's
				// previous item.
				this.actionButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						
						// Execute listener, if any.
						BuddyActionListener listener = item.getListener();
						if (listener != null) {
							listener.onBuddyAction(currentUserId);
						}
					}
				});
			} else {
				this.actionButton.setEnabled(false);
			}
		}
		
		// Show or hide the flag by the item status.
		if (item.hasFlag()) {
			// The country code is appended in lower case, e.g. "US" looks up the drawable
			// np__flag_us by name at run time in the app's package.
			final String identifierName = ("np__flag_" + item.getCountryCode()).toLowerCase(Locale.US);
			int flagIdentifier = resources.getIdentifier(identifierName, "drawable", AppContext.getInstance().getContext().getPackageName());
			
			// Show the flag only if such id is found.
			if (flagIdentifier != 0) {
				this.flagView.setImageResource(flagIdentifier);
				this.flagView.setVisibility(View.VISIBLE);
			} else {
				this.flagView.setVisibility(View.GONE);
			}
		} else {
			this.flagView.setVisibility(View.GONE);
		}
		
		// The label shows only for FriendPlayItem instances whose approved flag is true.
		if (item instanceof FriendPlayItem && ((FriendPlayItem) item).isApproved()) {
			newFriendLabel.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_buddies_buddy_approved_request_lable_key)));
			newFriendLabel.setVisibility(View.VISIBLE);
		} else {
			newFriendLabel.setVisibility(View.GONE);
		}
		
	}

}
