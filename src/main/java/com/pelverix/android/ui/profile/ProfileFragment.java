/*
 * Shows the user's own profile on top of UserProfileDialog. The constructor hands the base class
 * the details UserProfileManager holds, and the base class builds the layout. This class adds an
 * edit button, a post button and an id line, and it supplies the texts, stream and event names the
 * base class asks for. Editing and posting need a logged-in account; without one, the sign-up flow
 * runs first and opens the same dialog when it completes. A successful edit passes the returned
 * details to setUserProfile.
 */
package com.pelverix.android.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.util.Placeholders;
import com.pelverix.android.gamestream.FeedStream;
import com.pelverix.android.gamestream.MyStream;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.profile.NPUserProfile.UserDetails;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.dialogs.SignUpLauncher;
import com.pelverix.android.ui.stream.GameStreamPostDialog;

/**
 * Current user's own profile settings, that can access additional settings options
 * (such as an edit profile details button)
 */
public final class ProfileFragment extends UserProfileDialog {
	
	private ImageButton editButton;
	private ImageButton postButton;
	private TextView idView;
	private View idSeparator;
	
	public ProfileFragment() {
		// The held profile is read once, when the fragment is constructed.
		super(UserProfileManager.getInstance().getUserProfile().userDetails);

	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle fragmentState) {
		// The base class view must exist before the action bar buttons are looked up in it.
		final View rootView = super.onCreateView(inflater, container, fragmentState);
		
		editButton = (ImageButton) rootView.findViewById(R.id.np__user_profile_action_bar_button);
		editButton.setImageResource(R.drawable.np__ic_user_profile_edit);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Analytics.logEvent("NPA_PROFILE_EDIT_PROFILE_PRESSED");
				startEditProfile();
				
			}
		});
		
		postButton = (ImageButton) rootView.findViewById(R.id.np__user_profile_action_bar_post_button);
		postButton.setVisibility(View.VISIBLE);
		postButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Analytics.logEvent("NPA_PROFILE_POST_PRESSED");
				if (AccountManager.getInstance().isLoggedIn()) {
					// The post dialog goes to the parent fragment manager, while the sign-up flow
					// uses the child manager.
					new GameStreamPostDialog().show(getFragmentManager(), "NPFragmentGamestreamPostDialog");
				} else {
					SignUpLauncher.showSignUp(SignUpLauncher.ActionType.POST, getChildFragmentManager(), new SignUpLauncher.SignUpCallback() {

						
						@Override
						public void onCompleted() {
							new GameStreamPostDialog().show(getFragmentManager(), "NPFragmentGamestreamPostDialog");
						}
					});
				}
			}
		});

        // Found in contentView from the base class. Both must be assigned before the bindProfile
        // call below, since the override writes to them.
        idView = (TextView) contentView.findViewById(R.id.np__user_profile_details_id);
        idSeparator = contentView.findViewById(R.id.np__user_profile_details_second_separator);

        bindProfile(getUserProfile());

		return rootView;
	}

    @Override
    protected final void bindProfile(final UserDetails updatedProfile) {
        super.bindProfile(updatedProfile);
        if (updatedProfile.searchCode != null) {
            String idWithPlaceholder = StringService.getInstance().getString(getResources().getString(R.string.np__string_service_profile_lable_nextpeer_id_key));
            idWithPlaceholder = Placeholders.replacePlaceholder(idWithPlaceholder, Placeholders.Placeholder.NEXTPEER_ID, updatedProfile.searchCode);
            idView.setText(idWithPlaceholder);
            idView.setVisibility(View.VISIBLE);
            idSeparator.setVisibility(View.VISIBLE);
        } else {
            idView.setVisibility(View.GONE);
            idSeparator.setVisibility(View.GONE);
        }
    }

    @Override
	protected final FeedStream createStreamSource() {
		// The stream source is the shared MyStream instance.
		return MyStream.getInstance();
	}
	
	/**
	 * On success, the returned details go to setUserProfile, so this screen reflects the saved
	 * edit.
	 */
	protected final void openEditDialog() {
		final EditProfileDialog dialog = new EditProfileDialog();
		dialog.setListener(new EditProfileDialog.ProfileUpdateListener() {
			
			@Override
			public void onProfileUpdated(final UserDetails updatedProfile) {
				setUserProfile(updatedProfile);
			}
		});
		openDialog(dialog, "NPDialogFragmentEditUserProfile");
	}

	@Override
	protected final String getTitle() {
		return StringService.getInstance().getString(getResources()
				.getString(R.string.np__string_service_profile_title_mine_key));
	}

	@Override
	protected final String getBuddiesButtonText() {
		return StringService.getInstance()
				.getString(getResources().getString(R.string.np__string_service_profile_button_buddies_key));
	}

	@Override
	protected final int getBuddyCount() {
		return getUserProfile().buddiesCount;
	}

	@Override
	protected final void onUserClicked(String userId) {
	}

	@Override
	protected final String getMessagesButtonText() {
		return StringService.getInstance().getString(getResources().getString(R.string.np__string_service_profile_button_messages_key));
	}

	@Override
	protected final String getStreamTitle() {
		return StringService.getInstance()
				.getString(getResources().getString(R.string.np__string_service_profile_lable_my_stream_key));
	}

	@Override
	protected final void onPictureClick() {
		startEditProfile();
	}

	@Override
	protected final String getResumeEventName() {
		return "NPA_PROFILE_DISPLAYED";
	}

	@Override
	protected final String getBackEventName() {
		return "NPA_PROFILE_CANCELLED";
	}

	@Override
	protected final String getBuddiesEventName() {
		return "NPA_PROFILE_BUDDIES_PRESSED";
	}

	@Override
	protected final String getMessagesEventName() {
		return "NPA_PROFILE_MESSAGES_PRESSED";
	}

	@Override
	protected final String getPictureEventName() {
		return "NPA_PROFILE_PROFILE_IMAGE_TAPPED";
	}
	
	/**
	 * Login is checked on each tap. If the user completes sign-up, the edit dialog opens without a
	 * second tap.
	 */
	private void startEditProfile() {
		if (AccountManager.getInstance().isLoggedIn()) {
			openEditDialog();
		} else {
			SignUpLauncher.showSignUp(SignUpLauncher.ActionType.EDIT_PROFILE, getChildFragmentManager(), new SignUpLauncher.SignUpCallback() {

				@Override
				public void onCompleted() {
					openEditDialog();
				}
			});
		}
	}
}
