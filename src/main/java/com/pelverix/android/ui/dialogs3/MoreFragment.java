/*
 * Builds the "more" page: a profile row, then five menu rows (messages, settings, privacy,
 * feedback, about), each styled with an icon, text colour and StringService-resolved label by
 * shared helpers. Each tap logs an analytics event and then shows a toast, opens a child dialog,
 * calls FeedbackMailer or, for settings, defers to SettingsClickListener. Profile name, motto and
 * picture are bound when the view is built and again on each ProfileChangedEvent, which arrives
 * through the default EventBus only between onStart and onStop. The profile view fields are shared
 * by setupProfile, bindProfile and the event handler, so they must be assigned before either
 * binding path runs.
 */
package com.pelverix.android.ui.dialogs3;

import de.greenrobot.event.EventBus;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.util.FeedbackMailer;
import com.pelverix.android.events.ProfileChangedEvent;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.base.BasePageFragment;
import com.pelverix.android.ui.profile.ProfileDialogHelper;

/**
 * Fragment listing the user's profile and the more-menu items.
 */
public final class MoreFragment extends BasePageFragment {
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.np__fragment_more, container, false);
        // setupProfile assigns the views that bindProfile and onEvent write to; the profile-event
        // subscription starts in onStart, after the views exist.
        setupProfile(v);
        setupMessages(v);
        setupSettings(v);
        setupPrivacy(v);
        setupFeedback(v);
        setupAbout(v);
        
        // As in the dialogs, the layout root must be a ViewGroup for this cast.
        return super.onCreateView(inflater, (ViewGroup) v, savedInstanceState);
    }
	
    /**
     * Analytics.
     */
	@Override
	public void onShown() {
		Analytics.logEvent("NPA_SIDE_BAR_DISPLAYED");
	}

	@Override
	protected void onHidden() {
	}

	/**
	 * Subscribes to profile update events while the fragment is started.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so the bus holds no reference to the fragment
		// while it is stopped; greenrobot EventBus finds the public onEvent(ProfileChangedEvent)
		// method by its name and parameter type.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		// Unregisters before super.onStop, the reverse of onStart. Events posted while stopped are
		// not delivered, and the views keep their last bound values until the next event or view
		// creation.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
    
	/**
	 * Assigns nameView, mottoView and pictureView before calling bindProfile, which writes to them.
	 * Binding must not happen earlier.
	 */
	private void setupProfile(View v) {
		// Child views are searched for inside the profile row rather than the whole page.
		final View profileView = v.findViewById(R.id.np__more_list_item_profile);
		this.nameView = (TextView) profileView.findViewById(R.id.np__more_profile_name);
		this.mottoView = (TextView) profileView.findViewById(R.id.np__more_profile_moto);
		this.pictureView = (NPCircularImageView) profileView.findViewById(R.id.np__more_list_item_picture);
		profileView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_SIDE_BAR_PROFILE_PRESSED");
				// Uses the child fragment manager, so the profile dialog is owned by this
				// fragment.
				ProfileDialogHelper.showProfile(getChildFragmentManager());
			}
		});
		bindProfile();
	}
	
	private void setupMessages(View v) {
		final View messagesView = v.findViewById(R.id.np__more_list_item_messages);
		// Every menu row is styled by the same three helpers, so each row layout must contain the
		// icon and text child ids those helpers look up.
		setItemIcon(messagesView, R.drawable.np__ic_mores_messages);
		setItemTextColor(messagesView, getResources().getColor(R.color.np__palette_green));
		final String messages = getResources().getString(R.string.np__string_service_more_messages_key);
		setItemText(messagesView, StringService.getInstance().getString(messages));
		messagesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_SIDE_BAR_MESSAGES_PRESSED");
				// Messages has no screen of its own: after logging, the tap only shows a short
				// toast with a literal text.
				Toast.makeText(getActivity(), "Coming soon!", Toast.LENGTH_SHORT).show();						
			}
		});
	}
	
	private void setupSettings(View v) {
		final View settingsView = v.findViewById(R.id.np__more_list_item_settings);
		setItemIcon(settingsView, R.drawable.np__ic_mores_settings);
		setItemTextColor(settingsView, getResources().getColor(R.color.np__palette_brown));
		final String settings = getResources().getString(R.string.np__string_service_more_settings_key);
		setItemText(settingsView, StringService.getInstance().getString(settings));
		// Settings uses a separate listener class that keeps this fragment, because on the
		// logged-out path settings are shown later from a sign-up callback that still needs the
		// child fragment manager.
		settingsView.setOnClickListener(new SettingsClickListener(this));		
	}
	
	private void setupPrivacy(View v) {
		final View privacyView = v.findViewById(R.id.np__more_list_item_privacy);
		setItemIcon(privacyView, R.drawable.np__ic_mores_privacy);
		setItemTextColor(privacyView, getResources().getColor(R.color.np__palette_black));
		final String privacy = getResources().getString(R.string.np__string_service_more_privacy_key);
		setItemText(privacyView, StringService.getInstance().getString(privacy));
		privacyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_SIDE_BAR_PRIVACY_PRESSED");
				// A new dialog instance is created on every tap and shown under a fixed tag in
				// this fragment's child fragment manager.
				final PrivacyDialogFragment dialogFragment = new PrivacyDialogFragment();
				dialogFragment.show(getChildFragmentManager(), "NPDialogFragmentPrivacy");						
			}
		});
	}
	
	private void setupFeedback(View v) {
		final View feedbackView = v.findViewById(R.id.np__more_list_item_send_feedback);
		setItemIcon(feedbackView, R.drawable.np__ic_mores_feedback);
		setItemTextColor(feedbackView, getResources().getColor(R.color.np__palette_yellow));
		final String feedback = getResources().getString(R.string.np__string_service_more_feedback_key);
		setItemText(feedbackView, StringService.getInstance().getString(feedback));
		feedbackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_SIDE_BAR_FEEDBACK_PRESSED");
				FeedbackMailer.sendFeedback(getActivity());
			}
		});
	}
	
	private void setupAbout(View v) {
		final View aboutView = v.findViewById(R.id.np__more_list_item_about);
		setItemIcon(aboutView, R.drawable.np__ic_mores_about);
		setItemTextColor(aboutView, getResources().getColor(R.color.np__palette_orange));
		final String about = getResources().getString(R.string.np__string_service_more_about_key);
		setItemText(aboutView, StringService.getInstance().getString(about));
		aboutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_SIDE_BAR_ABOUT_PRESSED");
				// SettingsDialogFragment opens this same dialog class under the same tag, but
				// through its own child fragment manager.
				final AboutDialogFragment dialogFragment = new AboutDialogFragment();
				dialogFragment.show(getChildFragmentManager(), "NPDialogFragmentAbout");						
			}
		});
	}

	/**
	 * Reads the current profile from UserProfileManager and copies name and motto into the views;
	 * if userDetails is null it returns and leaves all three views as they were. The picture is
	 * loaded only when logged in and the URL is non-null; otherwise pictureView is not touched and
	 * keeps any image from an earlier bind. Example: logged out with a URL set gives name and
	 * motto but no image load.
	 */
	private void bindProfile() {
		final NPUserProfile.UserDetails userDetails = UserProfileManager.getInstance().getUserProfile().userDetails;
		if (userDetails == null) {
			return;
		}
		
		this.nameView.setText(userDetails.name);
		this.mottoView.setText(userDetails.motto);
		
		String imageUrl = null;
		// imageUrl stays null unless the account is logged in, so the single null check below
		// covers both the logged-out case and the no-URL case.
		if (AccountManager.getInstance().isLoggedIn()) {
			imageUrl = userDetails.imageUrl;
		}
		
		if (imageUrl != null) {
			ImageLoader.getInstance().load(imageUrl, this.pictureView);
		}
	}
	
	/**
	 * Static because it needs no fragment state; it writes to the row's text child found by id.
	 */
	private static void setItemText(View v, String text) {
		((TextView) v.findViewById(R.id.np__more_list_item_text)).setText(text);
	}
	
	private static void setItemTextColor(View v, int color) {
		((TextView) v.findViewById(R.id.np__more_list_item_text)).setTextColor(color);
	}
	
	/**
	 * Sets the drawable as the icon view's background, not its image. setBackground exists only
	 * from API 16 (Jelly Bean), so older devices take the deprecated setBackgroundDrawable branch,
	 * and this SDK check guards the call that the NewApi lint suppression covers.
	 */
	@SuppressLint("NewApi")
	private void setItemIcon(View v, int resource) {
		final ImageView iconView = (ImageView) v.findViewById(R.id.np__more_list_item_icon);
		Drawable drawable = getResources().getDrawable(resource);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			iconView.setBackgroundDrawable(drawable);
		} else {
			iconView.setBackground(drawable);
		}
	}
	
	/**
	 * Title and icon are supplied to BasePageFragment; the title uses the same
	 * key-then-StringService lookup as the menu rows.
	 */
	@Override
	protected String getTitle() {
		final String title = getResources().getString(R.string.np__string_service_tab_bar_title_more_key);
		return StringService.getInstance().getString(title);
	}

	@Override
	protected int getIconResource() {
		return R.drawable.np__ic_action_bar_logo;
	}
	
	/**
	 * Bind the profile on each profile change event.
	 */
	public void onEvent(ProfileChangedEvent e) {
		// Runs for each ProfileChangedEvent while the fragment is started. It relies on
		// setupProfile having already assigned the views.
		bindProfile();
	}
	
	/**
	 * Name TextView.
	 */
	private TextView nameView;
	
	/**
	 * Motto TextView.
	 */
	private TextView mottoView;
	
	/**
	 * Picture ImageView.
	 */
	private NPCircularImageView pictureView;
}
