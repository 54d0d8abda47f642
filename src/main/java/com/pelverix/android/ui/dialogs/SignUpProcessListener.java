/*
 * Receives the result of the sign-up request made from SignUpDialog and keeps the e-mail and
 * password for a possible retry. On success it refreshes the user settings and, either way, opens
 * the profile name step before hiding progress. On failure with error code 1, it changes the
 * progress text and tries to sign in with the same credentials through SignInAfterSignUpListener.
 * It passes that listener the failure message to show if the sign-in fails too. Any other failure,
 * including a null code, shows the message in the dialog's error view.
 */
package com.pelverix.android.ui.dialogs;

import android.text.TextUtils;
import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.profile.UserProfileManager;

final class SignUpProcessListener implements AccountManager.SignUpCallback {

	private final String password;
	private final String email;
	private final SignUpDialog dialog;
	
	SignUpProcessListener(final SignUpDialog dialog, final String email, final String password) {
		this.dialog = dialog;
		this.email = email;
		this.password = password;
	}
	
	@Override
	public void onSuccess() {
		Analytics.trackEvent("NPA_SIGN_UP_PROCESS_SUCCEED");
		
		UserProfileManager.getInstance().refreshSettings(true, new UserProfileManager.FetchCallback() {
			
			@Override
			public void onSuccess() {
				dialog.showProfileDialog();
				dialog.dismissProgress();
			}
			
			@Override
			public void onFailure() {
				dialog.showProfileDialog();
				dialog.dismissProgress();
			}
		});
	}
	
	@Override
	public void onFailure(final String errorMessage, final Integer errorCode) {
		String displayMessage = errorMessage;
		
		// A null or empty returned message is replaced by the localized generic sign-up failure
		// text before either branch uses it.
		if (TextUtils.isEmpty(displayMessage)) {
			displayMessage = StringService.getInstance().getString(dialog.getResources().getString(R.string.np__string_service_signup_status_sign_up_failed));
		}
		
		if (errorCode != null && errorCode.intValue() == 1) {
			Analytics.trackEvent("NPA_SIGN_UP_FAILED_SIGN_IN_PROCESS_STARTED");
			
			// Try to sign in
			dialog.showMessage(R.string.np__string_service_signin_status_signing_in_label);
			
			AccountManager.getInstance().signIn(this.email, this.password, new SignInAfterSignUpListener(this.dialog, displayMessage));
			
			return;
		}
		
		Analytics.trackEvent("NPA_SIGN_UP_PROCESS_FAILED");
		
		dialog.errorView.setText(displayMessage);
		dialog.errorView.setVisibility(View.VISIBLE);
		dialog.dismissProgress();
	}
}
