/*
 * Handles confirmation of the sign-out alert: it calls showMessage on the settings dialog with the
 * progress label key, then asks AccountManager to sign out, with SignOutApprovedCallback as the
 * handler.
 */
package com.pelverix.android.ui.dialogs3;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;

final class SignOutAlertListener implements View.OnClickListener {

	final SignOutClickListener signOutClickListener;
	
	SignOutAlertListener(final SignOutClickListener signOutClickListener) {
		this.signOutClickListener = signOutClickListener;
	}
	
	@Override
	public void onClick(View v) {
		this.signOutClickListener.settingsFragment.showMessage(R.string.np__string_service_settings_signout_progress_label_key);
		AccountManager.getInstance().signOut(new SignOutApprovedCallback(this));
	}
}
