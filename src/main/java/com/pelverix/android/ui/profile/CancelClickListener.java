/*
 * Handles the profile edit dialog's back button. It logs the cancel, then closes the dialog at
 * once when the form matches the stored profile, or first asks whether to keep the edits or leave
 * without them.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;

final class CancelClickListener implements View.OnClickListener {
	final EditProfileDialog dialog;
	
	CancelClickListener(final EditProfileDialog parent) {
		dialog = parent;
	}

	@Override
	public final void onClick(final View v) {
		Analytics.logEvent("NPA_EDIT_USER_PROFILE_CANCELLED");
		
		if (dialog.hasUnsavedChanges()) {
			// The two listeners are passed in the order showLeaveAlert names them, onPersist first
			// and then onLeave.
			dialog.showLeaveAlert(R.string.np__string_service_profile_edit_leave_without_save_alert_lable_key,
					R.string.np__string_service_profile_edit_leave_without_save_alert_persist_lable_key,
					R.string.np__string_service_profile_edit_leave_without_save_alert_leave_lable_key,
					new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {		
					// Keeping the edits saves them through the same path as the done button,
					// instead of returning to the form.
					dialog.acceptChanges();
				}
			}, new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					dialog.dismissDialog();
				}
			});
		} else {
			dialog.dismissDialog();
		}
	}
}
