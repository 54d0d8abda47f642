/*
 * Opens the settings dialog from the more page after logging the tap: directly when logged in,
 * otherwise only after sign-up completes.
 */
package com.pelverix.android.ui.dialogs3;

import android.view.View;

import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.ui.dialogs.SignUpLauncher;

final class SettingsClickListener implements View.OnClickListener {

	/**
	 * Kept so the fragment's child fragment manager can be reached both at click time and later,
	 * when the sign-up callback fires.
	 */
	final MoreFragment moreFragment;
	
	SettingsClickListener(final MoreFragment moreFragment) {
		this.moreFragment = moreFragment;
	}
	
	@Override
	public void onClick(View v) {
		Analytics.logEvent("NPA_SIDE_BAR_SETTINGS_PRESSED");
		
		if (AccountManager.getInstance().isLoggedIn()) {
			final SettingsDialogFragment settingsFragment = new SettingsDialogFragment();
			settingsFragment.show(moreFragment.getChildFragmentManager(), "NPDialogFragmentSettings");
		} else {
			// The callback reads the child fragment manager when onCompleted runs, not at click
			// time, and shows a new settings dialog under the same tag as the logged-in path; if
			// sign-up never completes, settings are not shown.
			SignUpLauncher.showSignUp(SignUpLauncher.ActionType.CHANGE_SETTINGS, this.moreFragment.getChildFragmentManager(), new SignUpLauncher.SignUpCallback() {
				@Override
				public void onCompleted() {
					SettingsDialogFragment settingsFragment = new SettingsDialogFragment();
					settingsFragment.show(SettingsClickListener.this.moreFragment.getChildFragmentManager(), "NPDialogFragmentSettings");
				}
			});
		}
	}
}
