/*
 * Starts sign-out from the settings dialog by logging the press and showing a confirmation alert.
 * The alert's OK button continues with SignOutAlertListener, and its cancel button only logs.
 */
package com.pelverix.android.ui.dialogs3;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;

final class SignOutClickListener implements View.OnClickListener {

	final SettingsDialogFragment settingsFragment;
	
	SignOutClickListener(final SettingsDialogFragment settingsFragment) {
		this.settingsFragment = settingsFragment;
	}
	
	@Override
	public void onClick(View v) {
		Analytics.logEvent("NPA_SETTINGS_SIGN_OUT_PRESSED");
		
		// The display event is logged just before the alert is requested, not from the alert
		// itself.
		Analytics.logEvent("NPA_SETTINGS_SIGN_OUT_ALERT_DISPLAYED");
		// Title, text, OK label and cancel label are passed as string key resources, in that
		// order, followed by the OK and cancel listeners.
		settingsFragment.showAlertDialog(R.string.np__string_service_settings_signout_alert_title_label_key,
				R.string.np__string_service_settings_signout_alert_text_label_key,
				R.string.np__string_service_general_button_ok_key,
				R.string.np__string_service_general_button_cancel_key,
				new SignOutAlertListener(this),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent("NPA_SETTINGS_SIGN_OUT_ALERT_CANCELLED");
					}
		});
	}
}
