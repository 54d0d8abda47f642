/*
 * Handles the accept action on a pending buddy request. It logs the action, shows an updating
 * message and asks BuddyManager to approve the request. When the result arrives, it hides the
 * message and either reloads the buddy list or shows a no-network alert.
 */
package com.pelverix.android.ui.buddies;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddy.BuddyManager;

final class AcceptRequestListener implements BuddyActionListener {

	final BuddiesFragment fragment;
	
	AcceptRequestListener(BuddiesFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onBuddyAction(String userId) {
		
		Analytics.logEvent("NPA_BUDDIES_ACCEPT_REQUEST");
		
		fragment.showMessage(R.string.np__string_service_status_updating_label_key);
		
		BuddyManager.getInstance().approveRequest(userId, new BuddyManager.ResultCallback() {
			
			@Override
			public void onResult(boolean success) {
				fragment.dismissProgress();
				if (success) {
					fragment.loadBuddies(false, false);
				} else {
					fragment.showAlertMessage(R.string.np__string_service_general_no_network_dialog_text_key);
				}
			}
		});
	}

}
