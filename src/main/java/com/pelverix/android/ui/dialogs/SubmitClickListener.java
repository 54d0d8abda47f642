/*
 * Click handler for the ForgotPasswordDialog submit button. It trims the typed address; if the
 * address is empty or rejected by UsernameValidator, it shows the matching localized error,
 * focuses the field and stops. Otherwise it shows the reset progress message and asks
 * AccountManager to reset the password. The ForgotPasswordCallback it passes reaches the dialog
 * through this listener's field.
 */
package com.pelverix.android.ui.dialogs;

import android.text.TextUtils;
import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.ui.base.UsernameValidator;

final class SubmitClickListener implements View.OnClickListener {

	
	/**
	 * Package-visible so that ForgotPasswordCallback can reach the dialog's views and progress
	 * methods.
	 */
	final ForgotPasswordDialog dialog;
	
	
	SubmitClickListener(final ForgotPasswordDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		String email = this.dialog.emailField.getText().toString().trim();
		
		if (TextUtils.isEmpty(email)) {
			Analytics.trackEvent("NPA_REPORT_FORGOT_PASSWORD_ENTERED_INVALID_EMAIL");
			this.dialog.errorView.setText(StringService.getInstance().getString(this.dialog.getResources().getString(R.string.np__string_service_registration_error_empty_email)));
			this.dialog.errorView.setVisibility(View.VISIBLE);
			this.dialog.emailField.requestFocus();
			return;
		}
		
		// Validate email
		if (!UsernameValidator.isValid(email)) {
			Analytics.trackEvent("NPA_REPORT_FORGOT_PASSWORD_ENTERED_INVALID_EMAIL");
			this.dialog.errorView.setText(StringService.getInstance().getString(this.dialog.getResources().getString(R.string.np__string_service_registration_error_invalid_email)));
			this.dialog.errorView.setVisibility(View.VISIBLE);
			this.dialog.emailField.requestFocus();
			return;
		}
		
		Analytics.trackEvent("NPA_REPORT_FORGOT_PASSWORD_ENTERED_VALID_EMAIL");
		
		
		// The progress message is shown before the asynchronous request, and
		// ForgotPasswordCallback hides it on either outcome.
		this.dialog.showMessage(R.string.np__string_service_forgot_password_status_reset);
		
		AccountManager.getInstance().resetPassword(email, new ForgotPasswordCallback(this));
	}

	
}
