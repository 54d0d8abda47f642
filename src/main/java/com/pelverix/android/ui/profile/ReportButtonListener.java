/*
 * Sends a player report when the report button of ReportPlayerDialog is tapped, but only while
 * that button is selected, which is while a reason is chosen. It shows a progress message and
 * flags dialog.userId with the selected reason's key parsed as an int. It closes the dialog only
 * on success.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddy.BuddyManager;

final class ReportButtonListener implements View.OnClickListener {
	
	ReportButtonListener(ReportPlayerDialog dialog) {
		this.dialog = dialog;
	}
	
	final ReportPlayerDialog dialog;
	
	@Override
	public final void onClick(View v) {
		if (dialog.reportButton.isSelected()) {
			Analytics.logEvent("NPA_REPORT_PLAYER_APPROVED");
			
			dialog.showMessage(R.string.np__string_service_report_player_report_process_label_key);
			BuddyManager.getInstance().flagUser(dialog.userId, Integer.parseInt(dialog.selectedReason.key),
				new BuddyManager.ResultCallback() {
					
					@Override
					public void onResult(boolean successful) {
						
						dialog.dismissProgress();
						// A failure leaves the dialog and its selection in place, so the report
						// can be sent again.
						if (!successful) {
							dialog.showAlertMessage(R.string.np__string_service_report_player_report_process_failed_label_key);
						} else {
							dialog.dismissDialog();
						}
						
					}
				});
		}
	}

}
