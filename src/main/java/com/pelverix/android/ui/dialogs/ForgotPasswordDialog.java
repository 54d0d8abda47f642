/*
 * A full-screen dialog fragment that asks for an e-mail address and starts a password reset.
 * onCreateView inflates the layout and fills the title, hint and button text from StringService
 * keys. It pre-fills the field with any address given through setEmail and wires the submit button
 * to SubmitClickListener. That listener reads emailField and writes errorView, the two
 * package-visible fields. The back button closes the fragment through dismissDialog, and onResume
 * records a display event each time the dialog comes to the front.
 */
package com.pelverix.android.ui.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.ui.base.BaseDialogFragment;

/**
 * Dialog allowing the user to reset his password.
 */
public final class ForgotPasswordDialog extends BaseDialogFragment{

	
	private TextView titleView;
	private ImageButton backButton;
	private Button submitButton;
	
	
	/**
	 * Package-visible so that SubmitClickListener and ForgotPasswordCallback can show validation
	 * and failure messages here.
	 */
	TextView errorView;
	
	/**
	 * Package-visible so that SubmitClickListener can read the typed address and move focus back
	 * to it on an error.
	 */
	EditText emailField;
	
	
	/**
	 * Copied into emailField only when onCreateView runs, so calling setEmail after the view is
	 * built does not change the visible field until the view is created again.
	 */
	private String email;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // No title and a fullscreen theme, so the dialog covers the whole screen.
	    setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final View rootView = inflater.inflate(R.layout.np__dialog_forgot_password, container, false);
		
		
		TextView actionBarTitle = (TextView)rootView.findViewById(R.id.np__credentials_forgot_password_action_bar_title);
		String title = getResources().getString(R.string.np__credentials_forgot_password);
		actionBarTitle.setText(title);
		
		// Init title view
		this.titleView = (TextView)rootView.findViewById(R.id.np__credentials_email_form_title);
		
		String titleText = StringService.getInstance().getString(getResources().getString(R.string.np__string_service_forgot_password_description_key));
		
		this.titleView.setText(titleText);
		
		
		// Init error view
		this.errorView = (TextView)rootView.findViewById(R.id.np__credentials_email_form_error);
		
		
		this.emailField = (EditText)rootView.findViewById(R.id.np__credentials_email_form_email_text_box);
		this.emailField.setHint(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_forgot_password_edit_text_key)));
		// A null or empty stored address leaves the field blank, so the localized hint stays
		// visible.
		if (!TextUtils.isEmpty(this.email)) {
			this.emailField.setText(this.email);
		}
		
		
		
		this.submitButton = (Button)rootView.findViewById(R.id.np__credentials_email_form_action_button);
		String submitLabel = StringService.getInstance().getString(getResources().getString(R.string.np__string_service_forgot_password_button_key));
		this.submitButton.setText(submitLabel);
		this.submitButton.setOnClickListener(new SubmitClickListener(this));
		
		
		this.backButton = (ImageButton)rootView.findViewById(R.id.np__credentials_forgot_password_back_button);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Analytics.trackEvent("NPA_REPORT_FORGOT_PASSWORD_CANCELLED");
				
				dismissDialog();
			}
		});
		
		
		focusAndShowKeyboard(this.emailField);
		
		// The inflated root is handed to the base class as the container, and the view the base
		// returns is what the fragment displays.
		return super.onCreateView(inflater, (ViewGroup) rootView, savedInstanceState);
	}
	
	@Override
	protected void dismissDialog() {
		dismiss();
	}
	
	
	public final void setEmail(final String email) {
		this.email = email;
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		Analytics.trackEvent("NPA_REPORT_FORGOT_PASSWORD_DISPLAYED");
	}
}
