/*
 * Cancels an outgoing buddy request once the user confirms, then restores the add-buddy button and
 * marks the status UNAVAILABLE, or shows an error alert if the call fails.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.buddy.BuddyManager;

final class CancelBuddyRequestConfirmListener implements View.OnClickListener {

    final CancelBuddyRequestClickListener clickListener;

    CancelBuddyRequestConfirmListener(CancelBuddyRequestClickListener cancelBuddyRequestClickListener) {

        clickListener = cancelBuddyRequestClickListener;
    }

    @Override
    public void onClick(View v) {
        clickListener.fragment.showMessage(R.string.np__string_service_status_loading_label_key);
        // buddyStatus is read here, before the success path resets it, so unbuddy receives the
        // status held while the request was pending.
        BuddyManager.getInstance().unbuddy(clickListener.fragment.getUserProfile().userId, clickListener.fragment.buddyStatus, new BuddyManager.ResultCallback() {
            @Override
            public void onResult(boolean success) {
                clickListener.fragment.dismissProgress();
                if (success) {
                    // configureAddBuddyButton never reads buddyStatus, so the status can be reset
                    // after it without changing the button.
                    clickListener.fragment.configureAddBuddyButton(clickListener.button);
                    clickListener.fragment.buddyStatus = BuddyManager.BuddyStatus.UNAVAILABLE;
                } else {
                    clickListener.fragment.showAlertMessage(R.string.np__string_service_opponent_profile_cancel_outgoing_add_buddy_failed_error_key);
                }
            }
        });
    }
}
