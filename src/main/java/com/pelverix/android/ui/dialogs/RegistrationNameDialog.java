/*
 * Collects a display name and an optional photo after registration and saves them through
 * UserProfileManager. showRegistration stores the callback and derives a name hint from the email
 * before the fragment is shown, so it must run before onCreateView reads initialName. The done
 * button checks the typed name, falling back to the hint, then writes it into the shared profile
 * details and sends them with whichever of avatarFile or selectedAvatar the AvatarPicker last set.
 * Closing through dismissDialog notifies the callback, if one was given, both from the cancel
 * button and after a successful update.
 */
package com.pelverix.android.ui.dialogs;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.util.TextValidator;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.avatar.AvatarPicker;
import com.pelverix.android.ui.base.BaseDialogFragment;

import java.io.File;

/**
 * A dialog that lets a newly registered user set a name and a photo.
 */
public final class RegistrationNameDialog extends BaseDialogFragment {
	
	private static final CharSequence AT_SIGN = "@";
	
	/**
	 * The view with the title.
	 */
	private TextView titleView;
	
	/**
	 * The name text box of the dialog.
	 */
	EditText nameField;
	
	/**
	 * Hint for the name field and fallback when the field is left blank; set only by
	 * showRegistration, from the part before the @.
	 */
	String initialName;
	
	/**
	 * The avatar photo.
	 */
	private NPCircularImageView photoView;
	
	/**
	 * The picker's last choice lives in one of these two fields. Setting one clears the other, so
	 * the update gets either a stock image or a saved file, and both stay null if no photo was
	 * picked.
	 */
	PersonalImage selectedAvatar;
	File avatarFile;
	
	/**
	 * The main action button of the dialog, the opposite of the cancel button.
	 */
	private Button doneButton;
	
	/**
	 * The button that cancels the action and closes the dialog.
	 */
	private ImageButton cancelButton;
	
	/**
	 * Created on the first context menu and then reused, so its analytics event and listener are
	 * set up once per dialog.
	 */
	private AvatarPicker photoPicker = null;
	
	private RegistrationCallback callback;
	
	/**
	 * Listener notified when the dialog is closed.
	 */
	public interface RegistrationCallback {
		/**
		 *	Notify about the completion of registration
		 */
		public void onCompleted();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.np__dialog_registration_name_and_photo, container,
				false);
		
		/*
		 * Setup all of the views inside of the content view.
		 */
		titleView = (TextView) contentView.findViewById(R.id.np__credentials_email_form_title);
		titleView.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signup_profile_description_key)));
		
		nameField = (EditText) contentView.findViewById(R.id.np__credentials_email_form_email_text_box);
		nameField.setHint(initialName);

		doneButton = (Button)contentView.findViewById(R.id.np__credentials_email_form_action_button);
		doneButton.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signup_profile_button_done_key)));	
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.track("NPA_REPORT_NAME_AND_PHOTO_DONE_PRESSED");
				NPUserProfile.UserDetails userDetails = UserProfileManager.getInstance().getUserProfile().userDetails;
				
				// Surrounding spaces are dropped, and a blank or whitespace-only entry falls back
				// to the hint: a blank field with hint "abc" submits "abc".
				String userName = nameField.getText().toString().trim();
				if (TextUtils.isEmpty(userName)) {
					userName = initialName;
				}
				
				// userName is null here only when the field was blank and no hint was set.
				if (userName == null || !TextValidator.isLongEnough(userName)) {
					showAlertMessage(R.string.np__string_service_signup_error_name_is_too_short_key);
					return;
				}
				
				// The held profile takes the name now, and gets its stored name back if the update fails.
				final String storedName = userDetails.name;
				userDetails.name = userName;

				// The progress shown here is closed by dismissProgress in each update callback.
				showMessage(R.string.np__string_service_signup_status_updating_user_lable_key);
				UserProfileManager.getInstance().updateUserProfile(userDetails, avatarFile, selectedAvatar, new UserProfileManager.ProfileUpdateCallback() {

					@Override
					public void onFailure() {
						// Failure leaves the dialog open so the user can try again.
						dismissProgress();
						userDetails.name = storedName;
						showAlertMessage(R.string.np__string_service_signup_status_updating_user_failed_lable_key);
					}

					@Override
					public void onSuccess(NPUserProfile.UserDetails userDetails) {
						dismissProgress();
						// Success closes through dismissDialog, which also fires the registration
						// callback.
						dismissDialog();
					}
				});
			}
		});
		
		photoView = (NPCircularImageView) contentView.findViewById(R.id.np__credentials_email_form_profile_picture);
		photoView.setVisibility(View.VISIBLE);
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view is registered before openContextMenu, which builds the menu through
				// onCreateContextMenu below.
				registerForContextMenu(v);
				getActivity().openContextMenu(v);
			}
		});
		
		cancelButton = (ImageButton) contentView.findViewById(R.id.np__credentials_signup_profile_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel also goes through dismissDialog, so the callback fires even though
				// nothing was saved.
				Analytics.track("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO_CANCELLED");
				dismissDialog();
			}
		});
		
		focusAndShowKeyboard(nameField);
		
		return super.onCreateView(inflater, contentView, savedInstanceState);
	}	
	
	@Override
	protected void dismissDialog(){
		if (callback != null){
			callback.onCompleted();
		}
		dismiss();
	}
	
	public void showRegistration(FragmentManager fragmentManager, final String tag, String initialName, RegistrationCallback callback) {
		this.callback = callback;
		
		// Use the part of the email before the @ as the initial name
		if (initialName.contains(AT_SIGN)) {
			// indexOf finds the first @, so "abc@xyz" keeps "abc".
			this.initialName = initialName.substring(0, initialName.indexOf(AT_SIGN.toString()));
		}
		
		super.show(fragmentManager, tag);
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (photoPicker == null) {
        	Analytics.track("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO");
        	
        	NPUserProfile.AvatarSettings avatarSettings = UserProfileManager.getInstance().getUserProfile().avatar;
        	photoPicker = new AvatarPicker(getActivity(), getChildFragmentManager(), avatarSettings, new AvatarPicker.AvatarPickerListener() {
				
				@Override
				public void onCancel() {
					Analytics.track("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO_CANCELLED");
				}

				@Override
				public void onAvatarSelected(PersonalImage image) {
					Analytics.track("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO_SET_AVATAR");
					
					// A stock image is shown by its URL and replaces any uploaded file.
					ImageLoader.getInstance().load(image.getImageUrl(), photoView);
					selectedAvatar = image;
					avatarFile = null;
				}
				
				@Override
				public void onAvatarSaved(File avatarFile, Bitmap avatarImage) {
					Analytics.track("NPA_REPORT_NAME_AND_PHOTO_CHANGE_PHOTO_UPLOAD_IMAGE");
					
					// The saved bitmap is shown directly; the outer field is qualified because the
					// parameter shadows it.
					photoView.setImageDrawable(new BitmapDrawable(getResources(), avatarImage));
					RegistrationNameDialog.this.avatarFile = avatarFile;
					selectedAvatar = null;
				}
			});
        }
        
        // The menu is filled on every opening, including when the picker already exists.
        photoPicker.populateMenu(menu);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		Analytics.track("NPA_REPORT_NAME_AND_PHOTO_DISPLAYED");
	}
}
