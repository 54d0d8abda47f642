/*
 * Base for profile screens that show a user's picture, name, motto, country, XP and buddy count as
 * the header of a stream fragment. onCreateView inflates a frame with the action bar and a
 * separate content view, which createHeaderView hands to BaseStreamFragment. It wires the back,
 * picture, buddies and messages buttons, taking titles, labels and analytics event names from
 * subclass hooks. Details are filled only when setUserProfile gets a non-null profile and calls
 * bindProfile, which needs the views found in onCreateView. The profile is kept across recreation
 * in the saved-state bundle.
 */
package com.pelverix.android.ui.profile;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.localization.Country;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.open.ui.NPCircularProgressDrawable;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.buddies.UserProfileBuddiesDialog;
import com.pelverix.android.ui.stream.BaseStreamFragment;

import java.util.Locale;

abstract class UserProfileDialog extends BaseStreamFragment {


	private ImageButton backButton;
	
	private TextView titleView;
	
	protected View contentView;

	/**
	 * Package-visible so PictureLoadCallback can retry the load into this view.
	 */
	NPCircularImageView pictureView;

	/**
	 * Package-visible so PictureLoadCallback can hide it once loading ends.
	 */
	ProgressBar pictureProgress;

	private TextView nameView;

	private TextView mottoView;

	private TextView countryView;
	
	private TextView xpView;

	private View separatorView;

	private NPButton buddiesButton;

	private NPButton messagesButton;

	private TextView streamTitleView;

	/**
	 * The profile being shown; set by the constructor, replaced by saved state in onCreateView or
	 * by setUserProfile, and written out in onSaveInstanceState.
	 */
	private NPUserProfile.UserDetails userProfile;
	
	public UserProfileDialog(NPUserProfile.UserDetails userProfile) {
		this.userProfile = userProfile;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The frame holds the action bar; contentView is inflated separately and is not attached
		// to it here.
		View root = inflater.inflate(R.layout.np__dialog_user_profile, container, false);
		
		// Create content
		contentView = inflater.inflate(R.layout.np__layout_user_profile, container, false);		
		contentView.findViewById(R.id.np__user_profile_container).setBackgroundColor(getResources().getColor(R.color.np__transparent_background_light));
		
		// Restore saved state
		if (savedInstanceState != null) {
			// A saved profile replaces the constructor's one but is only stored here, not bound to
			// the views.
			userProfile = (NPUserProfile.UserDetails) savedInstanceState.getSerializable("userDetails");
		}
		
		// Fill action bar
		titleView = (TextView) root.findViewById(R.id.np__user_profile_action_bar_title);
		titleView.setText(getTitle());
		backButton = (ImageButton) root.findViewById(R.id.np__user_profile_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent(getBackEventName());
				dismissDialog();
			}
		});
		
		pictureView = (NPCircularImageView) contentView.findViewById(R.id.np__user_profile_picture);
		pictureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent(getPictureEventName());
				onPictureClick();
			}
		});
		pictureProgress = (ProgressBar) contentView.findViewById(R.id.np__user_profile_picture_progress_bar);
		nameView = (TextView) contentView.findViewById(R.id.np__user_profile_name);
		mottoView = (TextView) contentView.findViewById(R.id.np__user_profile_motto);
		countryView = (TextView) contentView.findViewById(R.id.np__user_profile_details_country);
		xpView = (TextView) contentView.findViewById(R.id.np__user_profile_details_xp);
		separatorView = contentView.findViewById(R.id.np__user_profile_details_first_separator);
		
		
		buddiesButton = (NPButton) contentView.findViewById(R.id.np__user_profile_buddies_button);
		buddiesButton.setText(getBuddiesButtonText());
		buddiesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent(getBuddiesEventName());
				
				// With zero buddies the tap ends after the analytics event, so no buddies dialog
				// opens.
				if (getBuddyCount() == 0) {
					return;
				}
				UserProfileBuddiesDialog buddiesDialog = new UserProfileBuddiesDialog();
				String userId = getUserProfile().userId;
				// The buddies dialog reads the user id from its arguments under
				// BUNDLE_KEY_USER_ID; a null id throws before any dialog is created or opened.
				if (userId == null) {
					throw new IllegalArgumentException("putUriInBundle has to accept userId, not null");
				}
				Bundle arguments = new Bundle();
				arguments.putString("BUNDLE_KEY_USER_ID", userId);
				buddiesDialog.setArguments(arguments);
				openDialog(buddiesDialog, "NPDialogFragmentUserBuddies");
			}
		});


		messagesButton = (NPButton) contentView.findViewById(R.id.np__user_profile_messages_button);
		messagesButton.setText(getMessagesButtonText());
		messagesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent(getMessagesEventName());
			}
		});

		streamTitleView = (TextView) contentView.findViewById(R.id.np__user_profile_stream_title);
		streamTitleView.setText(getStreamTitle());

		return super.onCreateView(inflater, (ViewGroup) root, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Analytics.logEvent(getResumeEventName());
	}

	/**
	 * Called on picture taps, after the picture event has been logged.
	 */
	protected abstract void onPictureClick();
	
	protected abstract String getTitle();

	/**
	 * Initial label only; bindProfile later replaces it with the buddy count and the localized
	 * buddies label.
	 */
	protected abstract String getBuddiesButtonText();
	
	protected abstract String getMessagesButtonText();

	protected abstract String getStreamTitle();

	/**
	 * Read on each buddies tap; zero stops the buddies dialog from opening.
	 */
	protected abstract int getBuddyCount();

	/**
	 * These event-name hooks are logged on picture tap, resume, back, buddies tap and messages tap
	 * respectively.
	 */
	protected abstract String getPictureEventName();

	protected abstract String getResumeEventName();

	protected abstract String getBackEventName();

	protected abstract String getBuddiesEventName();

	protected abstract String getMessagesEventName();

	protected final NPUserProfile.UserDetails getUserProfile() {
		return userProfile;
	}

	/**
	 * Binds only a non-null profile, so a null leaves the views showing whatever was bound before.
	 */
	protected final void setUserProfile(NPUserProfile.UserDetails userProfile) {
		this.userProfile = userProfile;
		if (this.userProfile != null) {
			bindProfile(this.userProfile);
		}
	}

	/**
	 * Fills the header views from the given profile, using the views found in onCreateView, so it
	 * must run after that. The picture starts loading with the spinner visible, and
	 * PictureLoadCallback stops and hides the spinner.
	 */
	protected void bindProfile(NPUserProfile.UserDetails userProfile) {
		// Picture
		final String imageUrl = userProfile.imageUrl;
		final NPCircularProgressDrawable progressDrawable = new NPCircularProgressDrawable.Builder(getActivity()).build();
		// Sized to the picture view's current size, which is 0 by 0 if the view has not been laid
		// out yet.
		progressDrawable.setBounds(0, 0, pictureView.getWidth(), pictureView.getHeight());
		pictureProgress.setIndeterminateDrawable(progressDrawable);
		pictureProgress.setVisibility(View.VISIBLE);
		progressDrawable.start();
		
		// Passes 0 where the retry in PictureLoadCallback passes the default player picture
		// resource.
		ImageLoader.getInstance().load(imageUrl, pictureView, 0, 0, false, new PictureLoadCallback(this, imageUrl, progressDrawable));
		
		// Name
		nameView.setText(userProfile.name);
		
		// motto
		mottoView.setText(userProfile.motto);
		
		// Country and flag
		final String countryCode = userProfile.countryCode;
		final Country country = StringService.getInstance().getCountries().get(countryCode);
		// A code of "US" looks up the drawable "np__flag_us". getIdentifier returns 0 when no such
		// drawable exists, and then the row shows no flag; a code missing from the country table
		// shows no name.
		final String countryFlagName = ("np__flag_" + countryCode).toLowerCase(Locale.US);
		final int countryFlagResId = getResources().getIdentifier(countryFlagName, "drawable", getActivity().getPackageName());
		Drawable countryFlag = null;
		if (countryFlagResId != 0) {
			countryFlag = getResources().getDrawable(countryFlagResId);
		} 
		countryView.setCompoundDrawablesWithIntrinsicBounds(countryFlag, null, null, null);
		countryView.setText(country != null ? country.getName() : null);
		

		// Check if we should show XP
		final UserProfileManager manager = UserProfileManager.getInstance();
		// XP shows only when the signed-in user's showXPIndicator is 1. A missing manager or own
		// profile hides it.
		boolean showXp = false;
		if (manager != null) {
			final NPUserProfile selfUserProfile = manager.getUserProfile();
			if (selfUserProfile != null) {
				showXp = selfUserProfile.screenSettings.global.showXPIndicator == 1;
			}
		}
		
		if (showXp) {
			// XP
			xpView.setText(userProfile.totalExperience + " " + StringService.getInstance().getString(getResources().getString(R.string.np__string_service_profile_lable_xp_key)));
		} else {
			// With XP hidden, the separator before it is hidden as well.
			separatorView.setVisibility(View.GONE);
			xpView.setVisibility(View.GONE);
		}
		
		// Buddies
		buddiesButton.setText(String.valueOf(userProfile.buddiesCount) + " " + StringService.getInstance().getString(getResources().getString(R.string.np__string_service_profile_button_buddies_key)));

		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "userDetails", the key onCreateView restores it from.
		outState.putSerializable("userDetails", this.userProfile);
	}

	@Override
	protected final View createHeaderView() {
		// The content view built in onCreateView becomes the stream header; it is null if this
		// runs before onCreateView.
		return contentView;
	}

}
