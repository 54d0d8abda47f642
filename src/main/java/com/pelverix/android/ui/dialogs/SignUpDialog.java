/*
 * A full-screen dialog fragment for creating an account from an e-mail address and password.
 * showSignUp stores the action mode, which picks the localized title, and the Listener that is
 * told when the flow ends; the mode also survives recreation through the saved state. The sign-up
 * button validates input locally, then hands the request to AccountManager with a
 * SignUpProcessListener, which later calls showProfileDialog or writes errorView. The sign-in link
 * and the profile step open follow-up dialogs, and their completion calls the listener and closes
 * this one.
 */
package com.pelverix.android.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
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
import com.pelverix.android.ui.base.BaseDialogFragment;
import com.pelverix.android.ui.base.UsernameValidator;
import com.pelverix.android.ui.dialogs3.PrivacyDialogFragment;

/**
 * Dialog in charge of providing the user the ability to sign up using e-mail and password.
 */
public final class SignUpDialog extends BaseDialogFragment {
	
	private Button signInButton;
	private NPButton signUpButton;
	private TextView titleView;
	private ImageButton cancelButton;
	private TextView privacyLink;
	
	private EditText emailField;
	private EditText passwordField;
	
	/**
	 * Package-visible so that SignUpProcessListener and SignInAfterSignUpListener can report
	 * failures here.
	 */
	TextView errorView;
	
	/**
	 * Chooses the title text; it is set by showSignUp and restored from the saved state under the
	 * PAGE_TITLE_PREFIX key.
	 */
	private SignUpLauncher.ActionType mode;
	/**
	 * Notified when the flow finishes through the profile step, the sign-in dialog or sign-in
	 * after a failed sign-up; it may be null, so each place that calls it checks first.
	 */
	Listener listener;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.np__dialog_registration_signup, container, false);
		
		// Load the mode
		if (savedInstanceState != null && savedInstanceState.containsKey("PAGE_TITLE_PREFIX")) {
			this.mode = (SignUpLauncher.ActionType)savedInstanceState.getSerializable("PAGE_TITLE_PREFIX");
		}
		
		// Init title view
		this.titleView = (TextView)rootView.findViewById(R.id.np__credentials_email_password_form_title);
		
		String titleTextKey;
		// Each listed action mode maps to its own StringService key; any other mode falls back to
		// the generic sign-up label.
		switch (this.mode) {
		case ADD_BUDDY:
			titleTextKey = getResources().getString(R.string.np__string_service_signup_label_add_buddy_key);
			break;
		case MESSAGE_BUDDY:
			titleTextKey = getResources().getString(R.string.np__string_service_signup_label_message_buddy_key);
			break;
		case CHALLENGE_BUDDY:
			titleTextKey = getResources().getString(R.string.np__string_service_signup_label_challenge_buddy_key);
			break;
		case LIKE:
			titleTextKey = getResources().getString(R.string.np__string_service_signup_label_like_key);
			break;
		case FLAG:
			titleTextKey = getResources().getString(R.string.np__string_service_signup_label_flag_key);
			break;
		case EDIT_PROFILE:
			titleTextKey = getResources().getString(R.string.np__string_service_signup_label_edit_profile_key);
			break;
		case SHARE_MOMENTS:
			titleTextKey = getResources().getString(R.string.np__string_service_signup_label_share_moments_key);
			break;
			
		case POST:
			titleTextKey = getResources().getString(R.string.np__string_service_signup_label_post_key);
			break;
		case CHANGE_SETTINGS:
			titleTextKey = getResources().getString(R.string.np__string_service_signup_label_change_settings_key);
			break;
		case ASYNC_CHALLENGE:
			titleTextKey = getResources().getString(R.string.np__string_service_signup_label_async_challenge_key);
			break;
		default:
			titleTextKey = getResources().getString(R.string.np__string_service_signup_label_key);
			break;
		}
		
		String titleText = StringService.getInstance().getString(titleTextKey);
		
		this.titleView.setText(titleText);
		
		
		// Init error view
		this.errorView = (TextView)rootView.findViewById(R.id.np__credentials_email_password_form_error);
		// INVISIBLE keeps the view's space, so showing an error later does not shift the form.
		this.errorView.setVisibility(View.INVISIBLE);
		
		
		
		// Init email field
		this.emailField = (EditText)rootView.findViewById(R.id.np__credentials_email_password_form_email_text_box);
		this.emailField.setHint(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signup_text_email_key)));
		
		// Init password field
		this.passwordField = (EditText)rootView.findViewById(R.id.np__credentials_email_password_form_password_text_box);
		this.passwordField.setHint(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signup_text_password_key)));
		
		
		// Init signup button
		this.signUpButton = (NPButton)rootView.findViewById(R.id.np__credentials_email_password_form_action_button);
		this.signUpButton.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signup_button_key)));
		this.signUpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.trackEvent("NPA_SIGN_UP_BUTTON_PRESSED");
				Analytics.trackEvent("NPA_SIGN_UP_PROCESS_STARTED");
				
				// Only the e-mail is trimmed; the password is used exactly as typed, including any
				// spaces.
				String email = emailField.getText().toString().trim();
				String password = passwordField.getText().toString();
				
				// Set correct message
				if (TextUtils.isEmpty(email)) {
					Analytics.trackEvent("NPA_SIGN_UP_PROCESS_FAILED");
					errorView.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_registration_error_empty_email)));
					errorView.setVisibility(View.VISIBLE);
					emailField.requestFocus();
					return;
				}
				
				// Validate email
				if (!UsernameValidator.isValid(email)) {
					Analytics.trackEvent("NPA_SIGN_UP_PROCESS_FAILED");
					errorView.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_registration_error_invalid_email)));
					errorView.setVisibility(View.VISIBLE);
					emailField.requestFocus();
					return;
				}
				
				// Check password
				if (TextUtils.isEmpty(password)) {
					Analytics.trackEvent("NPA_SIGN_UP_PROCESS_FAILED");
					errorView .setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_registration_error_empty_password)));
					errorView .setVisibility(View.VISIBLE);
					passwordField.requestFocus();
					return;
				}
				
				// The progress message goes up before the asynchronous request;
				// SignUpProcessListener, or the sign-in listener it chains to, hides it again.
				showMessage(R.string.np__string_service_signup_status_signing_up);
				AccountManager.getInstance().signUp(email, password, new SignUpProcessListener(SignUpDialog.this, email, password));
			}
		});
		
		
		// Init signin link
		this.signInButton = (Button)rootView.findViewById(R.id.np__credentials_email_password_form_under_button_link);
		String viewText = StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signup_button_signin_key));
		
		String underlineText = StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signup_button_signin_underline_key));
		
		// Underlines the first occurrence of the localized link word inside the full label. For
		// example, an index of 10 and a word of 7 characters give a span from 10 to 17, end
		// exclusive. If the word is absent, index is -1 and the plain text is used.
		int index = viewText.indexOf(underlineText);
		CharSequence linkText = viewText;
		
		if (index >= 0) {
			SpannableString underlineLink = new SpannableString(viewText);
			underlineLink.setSpan(new UnderlineSpan (), index, index + underlineText.length(), 0);
			linkText = underlineLink;
		}
		
		this.signInButton.setText(linkText);
		this.signInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.trackEvent("NPA_SIGN_UP_SIGN_IN_PRESSED");
				showSignInDialog();
			}
		});
		
		this.cancelButton = (ImageButton)rootView.findViewById(R.id.np__credentials_signup_action_bar_cancel_button);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.trackEvent("NPA_SIGN_UP_CANCELLED");
				dismissDialog();
				
			}
		});
		
		this.privacyLink = (TextView)rootView.findViewById(R.id.np__credentials_signup_privacy_policy_link);
		String policyText = StringService.getInstance().getString(getResources().getString(R.string.np__string_service_signup_button_policy_key));		
		this.privacyLink.setText(policyText);
		this.privacyLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.trackEvent("NPA_SIGN_UP_PRIVACY_PRESSED");
				
				PrivacyDialogFragment dialog = new PrivacyDialogFragment();
				
				// Shown with the child fragment manager, so the privacy dialog belongs to this
				// dialog.
				dialog.show(getChildFragmentManager(), "NPDialogFragmentPrivacy");
			}
		});
		
		return super.onCreateView(inflater, (ViewGroup) rootView, savedInstanceState);
	}
	
	@Override
    public final void onSaveInstanceState(final Bundle outState) {
		// Saves the mode so that onCreateView can pick the same title after the fragment is
		// recreated.
		outState.putSerializable("PAGE_TITLE_PREFIX", this.mode);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Sets the mode and listener before showing, because onCreateView reads the mode to choose the
	 * title.
	 */
	public final void showSignUp(final FragmentManager fragmentManager, final String tag, final SignUpLauncher.ActionType mode, final Listener listener) {
		this.mode = mode;
		this.listener = listener;
		super.show(fragmentManager, tag);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Analytics.trackEvent("NPA_SIGN_UP_DISPLAYED");
	}
	
	@Override
	protected void dismissDialog() {
		SignUpDialog.this.dismiss();
	}
	
	/**
	 * Called by SignUpProcessListener after sign-up succeeds, whether or not the settings refresh
	 * succeeds. It passes the trimmed e-mail to the name step and uses this fragment's own
	 * manager, so that dialog is not a child of this one.
	 */
	protected void showProfileDialog() {
		RegistrationNameDialog dialog = new RegistrationNameDialog();
		
		String currentEmail = this.emailField.getText().toString().trim();
		dialog.showRegistration(getFragmentManager(), "NPDialogFragmentRegistrationSignUpProfile", currentEmail, new RegistrationNameDialog.RegistrationCallback() {
			
			@Override
			public void onCompleted() {
				if (listener != null) {
					listener.onComplete();
				}
				
				dismissDialog();
			}
		});
		
		
	}
	
	/**
	 * Pre-fills the sign-in dialog with the e-mail exactly as typed, untrimmed, and passes the
	 * current mode; that dialog is a child of this one.
	 */
	protected void showSignInDialog() {
		SignInDialog dialog = new SignInDialog();
		dialog.setPresetEmail(this.emailField.getText().toString());
		dialog.showSignIn(this.getChildFragmentManager(), "NPDialogFragmentRegistrationSignUp", this.mode, new SignInDialog.SignInCallback() {
			
			@Override
			public void onCompleted() {
				if (listener != null) {
					listener.onComplete();
				}
				
				dismissDialog();
			}
		});
	}
	
	
	/**
	 * Callback for whoever opened the dialog, told when the user ends up signed in or registered
	 * through any of this dialog's paths.
	 */
	static public interface Listener {
		void onComplete();
	}
}
