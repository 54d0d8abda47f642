/*
 * Handles the result of a password-reset request started by SubmitClickListener, reaching the
 * ForgotPasswordDialog through that listener's dialog field. On success it records an analytics
 * event, hides the progress indicator, queues an informational dialog with a localized success
 * message on the UI thread and closes the reset dialog. On failure it keeps the dialog open and
 * shows either the returned message or a localized fallback in the dialog's error view.
 */
package com.pelverix.android.ui.dialogs;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import bolts.Task;
import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.ui.elements.DialogHelper;

import java.util.concurrent.Callable;

final class ForgotPasswordCallback implements AccountManager.PasswordResetCallback {

	
	private final SubmitClickListener submitListener;
	
	
	ForgotPasswordCallback(final SubmitClickListener submitListener) {
		this.submitListener = submitListener;
	}
	
	@Override
	public void onSuccess() {
		Analytics.trackEvent("NPA_REPORT_FORGOT_PASSWORD_APPROVED");
		
		this.submitListener.dialog.dismissProgress();
				
		// The activity and the text are read now: the queued task runs after dismissDialog below.
		final Activity activity = this.submitListener.dialog.getActivity();
		// The resource string is only a key; StringService turns it into the localized text shown
		// to the user.
		final String message = StringService.getInstance().getString(this.submitListener.dialog.getResources().getString(R.string.np__string_service_forgot_password_status_success_lable_key));
		Task.call(new Callable<Void>() {

			@Override
			public Void call() {
				DialogHelper.showDialog(activity, DialogHelper.DialogType.INFO, null, message);
				return null;
			}
			
			
		}, Task.UI_THREAD_EXECUTOR);
		
		
		this.submitListener.dialog.dismissDialog();
		
	}
	
	@Override
	public void onFailure(final String errorMessage) {
		this.submitListener.dialog.dismissProgress();
		
		String displayMessage = errorMessage;
		
		// A null or empty returned message falls back to the localized generic failure text.
		if (TextUtils.isEmpty(displayMessage)) {
			displayMessage = StringService.getInstance().getString(this.submitListener.dialog.getResources().getString(R.string.np__string_service_forgot_password_status_failed));
		}
		
		Analytics.trackEvent("NPA_REPORT_FORGOT_PASSWORD_ENTERED_INVALID_EMAIL");
		
		
		this.submitListener.dialog.errorView.setText(displayMessage);
		this.submitListener.dialog.errorView.setVisibility(View.VISIBLE);
		
	}
}
