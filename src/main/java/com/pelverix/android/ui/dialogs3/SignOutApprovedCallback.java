/*
 * After a successful sign-out, logs the approval, calls dismissProgress on the settings dialog and
 * asks ScreenManager to close for a sign-out action. onSuccess is the only method implemented
 * here, and the activity is finished only if ScreenManager calls allowToCloseApplication.
 */
package com.pelverix.android.ui.dialogs3;

import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.events.SessionEvent;
import com.pelverix.android.ui.ScreenManager;
import com.pelverix.android.account.AccountManager;

final class SignOutApprovedCallback implements AccountManager.SignOutCallback {

	final SignOutAlertListener alertListener;
	
	SignOutApprovedCallback(final SignOutAlertListener alertListener) {
		this.alertListener = alertListener;
	}

	@Override
	public void onSuccess() {
		Analytics.logEvent("NPA_SETTINGS_SIGN_OUT_ALERT_APPROVED");
		this.alertListener.signOutClickListener.settingsFragment.dismissProgress();
		ScreenManager.getInstance().requestClose(SessionEvent.ActionType.SignOut, new ScreenManager.CloseAllowedListener() {
			@Override
			public void allowToCloseApplication() {
				// Reaches the activity through the listener chain back to the settings dialog, at
				// the moment closing is allowed.
				SignOutApprovedCallback.this.alertListener.signOutClickListener.settingsFragment.getActivity().finish();
			}
		});
	}
}
