/*
 * Asks for an email and password, signs in through AccountManager, then refreshes the user
 * settings before closing. showSignIn must set actionType before the fragment's view is built,
 * because onCreateView switches on it to choose the title; onSaveInstanceState stores it under
 * PAGE_TITLE_PREFIX so a recreated fragment reads it back from the Bundle. The sign-in button
 * checks the input locally first, showing one error at a time in errorView, and only then starts
 * the sign-in call. Once sign-in succeeds the callback fires whether or not the settings refresh
 * succeeds, while the back button closes without it.
 */
package com.pelverix.android.ui.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.base.BaseDialogFragment;
import com.pelverix.android.ui.base.UsernameValidator;
import com.pelverix.android.ui.dialogs.SignUpLauncher.ActionType;
import com.pelverix.android.ui.dialogs3.PrivacyDialogFragment;

/**
 * A dialog that guides the user through sign in.
 */
public final class SignInDialog extends BaseDialogFragment {
	
	/**
	 * The view with the title.
	 */
	private TextView titleView;
	
	/**
	 * The view showing error messages.
	 */
	TextView errorView;
	
	/**
	 * The text boxes of the dialog.
	 */
	private EditText emailField;
	private EditText passwordField;
	
	/**
	 * The main action button of the dialog.
	 */
	private NPButton signInButton;
	
	/**
	 * The forgot password button.
	 */
	private Button forgotButton;
	
	/**
	 * The button that closes the dialog and goes back to the parent one.
	 */
	private ImageButton backButton;

	/**
	 * Opens the privacy dialog as a child fragment.
	 */
	private TextView privacyLink;
	
	/**
	 * Called after sign-in succeeds, once the settings refresh ends either way. It is set by
	 * showSignIn and is not saved with the instance state.
	 */
	SignInCallback callback;	
	
	/**
	 * Chooses the title text; set by showSignIn or restored from the saved Bundle.
	 */
	private ActionType actionType;
	
	/**
	 * The email the user already entered.
	 */
	private String presetEmail;
	
	/**
	 * Listener notified when the sign in flow completes.
	 */
	public interface SignInCallback {
		/**
		 *	Notify about the completion of sign in.
		 */
		public void onCompleted();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.np__dialog_registration_signin, container, false);
		
		/*
		 * Setup all of the views inside of the content view.
		 */
		if (savedInstanceState != null && savedInstanceState.containsKey("PAGE_TITLE_PREFIX")) {
			// A fragment rebuilt by the system gets no showSignIn call, so the value saved in
			// onSaveInstanceState is read back here. actionType must be non-null before the switch
			// below, since switching on a null enum throws NullPointerException.
			actionType = (ActionType)savedInstanceState.getSerializable("PAGE_TITLE_PREFIX");
		}
		
		titleView = (TextView) contentView.findViewById(R.id.np__credentials_email_password_form_title);
											
		Resources resources = getResources();
		// Each listed action has its own label; DEFAULT falls to the generic sign-in label.
		switch (actionType) {
		case ADD_BUDDY:
			titleView.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_signin_label_add_buddy_key)));
			break;
		case MESSAGE_BUDDY:
			titleView.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_signin_label_message_buddy_key)));
			break;
		case CHALLENGE_BUDDY:
			titleView.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_signin_label_challenge_buddy_key)));
			break;
		case LIKE:
			titleView.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_signin_label_like_key)));
			break;
		case FLAG:
			titleView.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_signin_label_flag_key)));
			break;
		case EDIT_PROFILE:
			titleView.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_signin_label_edit_profile_key)));
			break;
		case SHARE_MOMENTS:
			titleView.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_signin_label_share_moments_key)));
			break;
		case POST:
			titleView.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_signin_label_post_key)));
			break;
		case CHANGE_SETTINGS:
			titleView.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_signin_label_change_settings_key)));
			break;
		case ASYNC_CHALLENGE:
			titleView.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_signin_label_async_challenge_key)));
			break;
		default:
			titleView.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_signin_label_key)));
			break;
		}
		
		errorView = (TextView)contentView.findViewById(R.id.np__credentials_email_password_form_error);
		// INVISIBLE rather than GONE keeps the error's space reserved, so showing it later does
		// not shift the layout.
		errorView.setVisibility(View.INVISIBLE);

		emailField = (EditText) contentView.findViewById(R.id.np__credentials_email_password_form_email_text_box);
		emailField.setHint(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signin_text_email_key)));
		// The email from setPresetEmail is applied only if non-empty, so setPresetEmail has to run
		// before the view is built.
		if(!TextUtils.isEmpty(presetEmail)) {
			emailField.setText(presetEmail);
		}
		
		passwordField = (EditText) contentView.findViewById(R.id.np__credentials_email_password_form_password_text_box);
		passwordField.setHint(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signin_text_password_key)));
		
		signInButton = (NPButton) contentView.findViewById(R.id.np__credentials_email_password_form_action_button);
		signInButton.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signin_button_key)));
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.track("NPA_SIGN_IN_BUTTON_PRESSED");
				Analytics.track("NPA_SIGN_IN_PROCESS_STARTED");
				// The email is trimmed but the password is taken as typed, so spaces count as part
				// of it.
				String email = emailField.getText().toString().trim();
				String password = passwordField.getText().toString();

				// Validating email
				if (TextUtils.isEmpty(email)) {
					// The checks run in order: empty email, invalid email, empty password. The
					// first one that fails shows its message, focuses its field and stops the
					// click.
					Analytics.track("NPA_SIGN_IN_PROCESS_FAILED");
					errorView.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_registration_error_empty_email)));
					errorView.setVisibility(View.VISIBLE);
					emailField.requestFocus();
					return;
				}
				else if (!UsernameValidator.isValid(email)) {
					Analytics.track("NPA_SIGN_IN_PROCESS_FAILED");
					errorView.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_registration_error_invalid_email)));
					errorView.setVisibility(View.VISIBLE);
					emailField.requestFocus();
					return;
				}
								
				// Validating password
				if (TextUtils.isEmpty(password)) {
					Analytics.track("NPA_SIGN_IN_PROCESS_FAILED");
					errorView.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_registration_error_empty_password)));
					errorView.setVisibility(View.VISIBLE);
					passwordField.requestFocus();
					return;
				}

				// The progress opened here is closed in either AccountManager callback.
				showMessage(R.string.np__string_service_signin_status_signing_in_label);
				AccountManager.getInstance().signIn(email, password, new AccountManager.SignInCallback() {

					@Override
					public void onFailure(String errorMessage) {
						Analytics.track("NPA_SIGN_IN_PROCESS_FAILED");
						// A null or empty message from sign-in is replaced with the generic
						// failure label.
						if (TextUtils.isEmpty(errorMessage)) {
							errorMessage = StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signin_status_failed_label));
						}
							
						errorView.setText(errorMessage);
						errorView.setVisibility(View.VISIBLE);

						dismissProgress();						
					}

					@Override
					public void onSuccess() {
						dismissProgress();
						// The sign-in progress is closed and a second one is opened while the user
						// data is fetched.
						showMessage(R.string.np__string_service_signin_status_fetching_user_label_key);
						Analytics.track("NPA_SIGN_IN_PROCESS_SUCCEED");
						
						// Both refresh outcomes do the same thing, in the same order: notify,
						// close the progress, close the dialog. A failed refresh therefore still
						// completes the flow.
						UserProfileManager.getInstance().refreshSettings(true, new UserProfileManager.FetchCallback() {
							
							@Override
							public void onSuccess() {
								if (callback != null) {
									callback.onCompleted();
								}
								
								dismissProgress();
								dismissDialog();
							}
							
							@Override
							public void onFailure() {
								if (callback != null){
									callback.onCompleted();
								}
								
								dismissProgress();
								dismissDialog();
							}
						});
					}
				});
			}
		});
		
		forgotButton = (Button) contentView.findViewById(R.id.np__credentials_email_password_form_under_button_link);
		forgotButton.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signin_button_forgot_password_key)));
		forgotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.track("NPA_SIGN_IN_FORGOT_PASSWORD_PRESSED");
				// The email typed so far, untrimmed, prefills the forgot-password dialog opened
				// through openDialog.
				openForgotPassword();
			}
		});
		
		backButton = (ImageButton) contentView.findViewById(R.id.np__credentials_signin_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.track("NPA_SIGN_IN_CANCELLED");
				// Back closes without notifying the callback, since dismissDialog here only
				// dismisses.
				dismissDialog();
			}
		});
		
		privacyLink = (TextView) contentView.findViewById(R.id.np__credentials_signin_privacy_policy_link);
		privacyLink.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signin_button_privacy_key)));
		privacyLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.track("NPA_SIGN_IN_PRIVACY_PRESSED");
				PrivacyDialogFragment dialog = new PrivacyDialogFragment();
				// The child fragment manager ties the privacy dialog to this dialog rather than to
				// the activity.
				dialog.show(getChildFragmentManager(), "NPDialogFragmentPrivacy");
			}
		});
		
		return super.onCreateView(inflater, contentView, savedInstanceState);
	}	
	
	/**
	 * The fields are set before show, since the view is built after show and reads actionType.
	 */
	public void showSignIn(FragmentManager fragmentManager, final String tag, ActionType actionType, SignInCallback callback) {
		this.callback = callback;
		this.actionType = actionType;
		super.show(fragmentManager, tag);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores actionType so onCreateView can restore it after recreation; enums are
        // Serializable.
        outState.putSerializable("PAGE_TITLE_PREFIX", actionType);
        super.onSaveInstanceState(outState);
    }
	
	protected void openForgotPassword() {
		ForgotPasswordDialog dialogFragment = new ForgotPasswordDialog();
		dialogFragment.setEmail(emailField.getText().toString());
		openDialog(dialogFragment, "NPDialogFragmentRegistrationSignUpForgotPassword");
	}
	
	@Override
	protected void dismissDialog() {
		// Unlike RegistrationNameDialog, dismissing does not notify the callback; that happens
		// only in the settings-refresh callbacks.
		dismiss();
	}
	
	/**
	 * Must be called before the view is created to prefill the email field.
	 */
	public void setPresetEmail(String email) {
		presetEmail = email;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Tracked on every resume, so returning to the dialog counts again.
		Analytics.track("NPA_SIGN_IN_DISPLAYED");
	}
}
