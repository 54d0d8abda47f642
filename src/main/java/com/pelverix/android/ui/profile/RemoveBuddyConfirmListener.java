/*
 * Removes the opponent as a buddy once the user confirms, then turns the button back into
 * add-buddy and sets the status to UNAVAILABLE. A failed call shows an alert and leaves both
 * unchanged.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.buddy.BuddyManager;

final class RemoveBuddyConfirmListener implements View.OnClickListener {

    final RemoveBuddyClickListener clickListener;

    RemoveBuddyConfirmListener(RemoveBuddyClickListener removeBuddyClickListener) {

        clickListener = removeBuddyClickListener;
    }

    @Override
    public void onClick(View v) {
        clickListener.fragment.showMessage(R.string.np__string_service_status_loading_label_key);
        // The current buddyStatus is passed before the success path resets it. It is APPROVED
        // wherever a RemoveBuddyClickListener is installed.
        BuddyManager.getInstance().unbuddy(clickListener.fragment.getUserProfile().userId, clickListener.fragment.buddyStatus, new BuddyManager.ResultCallback() {
            @Override
            public void onResult(boolean success) {
                clickListener.fragment.dismissProgress();
                if (success) {
                    clickListener.fragment.configureAddBuddyButton(clickListener.button);
                    clickListener.fragment.buddyStatus = BuddyManager.BuddyStatus.UNAVAILABLE;
                } else {
                    clickListener.fragment.showAlertMessage(R.string.np__string_service_oponent_profile_status_failed_to_remove_buddy_label_key);
                }
            }
        });
    }
}
