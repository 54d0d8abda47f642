/*
 * Handles the sign-in that SignUpProcessListener starts, with the same e-mail and password, when
 * sign-up reports error code 1. On success it refreshes the user settings; whether that refresh
 * succeeds or fails, it hides progress, notifies the SignUpDialog's listener if one is set and
 * closes the dialog. On failure it shows the sign-up failure message given at construction in the
 * dialog's error view and hides progress.
 */
package com.pelverix.android.ui.dialogs;

import android.view.View;

import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.profile.UserProfileManager;

final class SignInAfterSignUpListener implements AccountManager.SignInCallback {

	private final SignUpDialog dialog;
	private final String errorMessage;
	
	
	SignInAfterSignUpListener(final SignUpDialog dialog, final String errorMessage) {
		this.dialog = dialog;
		this.errorMessage = errorMessage;
	}
	
	@Override
	public void onSuccess() {
		Analytics.trackEvent("NPA_SIGN_UP_FAILED_SIGN_IN_PROCESS_SUCCEED");
		
		// If the sign succeed, refresh the settings and dismiss the login view
		UserProfileManager.getInstance().refreshSettings(true, new UserProfileManager.FetchCallback() {
			
			@Override
			public void onSuccess() {
				dialog.dismissProgress();
				
				if (dialog.listener != null) {
					dialog.listener.onComplete();
				}
				dialog.dismissDialog();
			}
			
			@Override
			public void onFailure() {
				dialog.dismissProgress();
				
				if (dialog.listener != null) {
					dialog.listener.onComplete();
				}
				dialog.dismissDialog();
			}
		});
	}
	
	@Override
	public void onFailure(final String errorMessage) {		
		Analytics.trackEvent("NPA_SIGN_UP_FAILED_SIGN_IN_PROCESS_FAILED");
		
		// If the sign in failed, show main error message
		dialog.errorView.setText(this.errorMessage);
		dialog.errorView.setVisibility(View.VISIBLE);
		
		dialog.dismissProgress();
	}

}
