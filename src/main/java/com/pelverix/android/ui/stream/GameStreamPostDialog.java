/*
 * Lets the user type a post and send it through MyStream together with imageFile, which may be
 * null; the keyboard opens with the text field focused. Pressing done with empty text acts like
 * cancel. With text, it shows a progress message and waits for the callback: success closes the
 * progress and the dialog, and failure shows a no-network alert. dismissDialog also hides the soft
 * keyboard.
 */
package com.pelverix.android.ui.stream;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.gamestream.MyStream;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.base.BaseDialogFragment;

import java.io.File;

/**
 * The dialog for writing a post in the main game stream.
 *
 */
public final class GameStreamPostDialog extends BaseDialogFragment {

	private NPCircularImageView userProfileImage;
	
	/**
	 * The text.
	 */
	EditText postText;

	/**
	 * The image file being attached (optional).
	 */
	File imageFile;
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		final View layout = inflater.inflate(R.layout.np__dialog_game_stream_post, container, false);

		userProfileImage = (NPCircularImageView) layout.findViewById(R.id.np__game_stream_dialog_user_profile_image);
		// The profile picture loads only when the cached profile has an image URL.
		final String userImage = UserProfileManager.getInstance().getUserProfile().userDetails.imageUrl;
		if (userImage != null) {
			ImageLoader.getInstance().load(userImage, userProfileImage);
		}
		
		postText = (EditText) layout.findViewById(R.id.np__game_stream_post_dialog_text);
		postText.setHint(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_post_description_key)));
		focusAndShowKeyboard(postText);
		
		final View backButton = layout.findViewById(R.id.np__game_stream_post_dialog_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_POST_CANCELLED");
				dismissDialog();
			}
		});
		
		final View doneButton = layout.findViewById(R.id.np__game_stream_post_dialog_done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String text = postText.getText().toString();
				// TextUtils.isEmpty is true only for null or zero-length text, so whitespace-only
				// text is still posted.
				if (!TextUtils.isEmpty(text)) {
					Analytics.logEvent("NPA_POST_APPROVED");
					showMessage(R.string.np__string_service_post_status_label_key);
					MyStream.getInstance().createPost(text, imageFile, new MyStream.PostCallback() {
						
						@Override
						public void onFailure() {
							// On failure the dialog stays open, so the typed text is kept while
							// the alert shows.
							showAlertMessage(R.string.np__string_service_general_no_network_dialog_text_key);
						}
						
						@Override
						public void onSuccess() {
							dismissProgress();
							dismissDialog();
						}
					});
					
				} else {
					Analytics.logEvent("NPA_POST_CANCELLED");
					dismissDialog();
				}
				
			}
		});
		
		return super.onCreateView(inflater, (ViewGroup) layout, savedInstanceState);
	}
	
	@Override
	protected final void dismissDialog() {
		dismiss();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through postText's window token, so onCreateView must have run
		// before this is called.
		imm.hideSoftInputFromWindow(postText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		Analytics.logEvent("NPA_POST_DISPLAYED");
	}
	
}
