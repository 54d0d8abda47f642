package com.pelverix.android.ui.profile;

import com.pelverix.android.R;
import com.pelverix.android.buddy.BuddyManager;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.ui.elements.DialogHelper;
import bolts.Task;

import java.util.concurrent.Callable;

/**
 * Handles the answer to a buddy request. On success it moves buddyStatus forward, switches the
 * button to unbuddy (once buddies) or cancel-request and shows a sent notice. On failure it shows
 * an alert and leaves the status and button unchanged.
 */
final class AddBuddyResultCallback implements BuddyManager.ResultCallback {

    final OpponentProfileFragment fragment;

    final NPButton button;

    AddBuddyResultCallback(OpponentProfileFragment opponentProfileFragment, NPButton addBuddyButton) {

        fragment = opponentProfileFragment;
        button = addBuddyButton;
    }

    @Override
    public void onResult(boolean result) {

        fragment.dismissProgress();
        if (result) {
            // Answering a user who already asked us makes the pair APPROVED. From UNAVAILABLE the
            // request becomes PENDING_OUTGOING_REQUEST. Any other status is left as it is.
            if (fragment.buddyStatus == BuddyManager.BuddyStatus.PENDING_INCOMING_REQUEST)
                fragment.buddyStatus = BuddyManager.BuddyStatus.APPROVED;
            else if (fragment.buddyStatus == BuddyManager.BuddyStatus.UNAVAILABLE){
                fragment.buddyStatus =  BuddyManager.BuddyStatus.PENDING_OUTGOING_REQUEST;
            }

            // The text showed on the button when the buddy request is sent, or unbuddy once the
            // pair are buddies
            final boolean approved = fragment.buddyStatus == BuddyManager.BuddyStatus.APPROVED;
            button.setText(StringService.getInstance().getString(fragment.getResources().getString(approved
                    ? R.string.np__string_service_oponent_profile_button_unbuddy_key
                    : R.string.np__string_service_opponent_profile_button_cancel_outgoing_add_buddy_key)));
            button.setColor(fragment.getResources().getColor(R.color.np__white));
            button.setTextColor(fragment.getResources().getColor(R.color.np__black));

            //  Set button's next click listener - if pressed again the pair are unbuddied or the add
            //  buddy request is canceled
            button.setOnClickListener(approved ? new RemoveBuddyClickListener(fragment, button)
                    : new CancelBuddyRequestClickListener(fragment, button));

            // Show the add buddy request sent dialog
            Task.call(new Callable<Void>() {

                @Override
                public Void call() {

                    // Runs as a task on Task.UI_THREAD_EXECUTOR. The fragment's activity and resources
                    // are read when the task runs, not when the result arrived.
                    DialogHelper.showDialog(
                            fragment.getActivity(),
                            DialogHelper.DialogType.INFO,
                            StringService.getInstance().getString(fragment.getResources()
                                    .getString(R.string.np__string_service_oponent_profile_button_add_buddy_notification_title_key)),
                            StringService.getInstance().getString(fragment.getResources()
                                    .getString(R.string.np__string_service_oponent_profile_button_add_buddy_notification_text_key)));

                    // Callable<Void> must return a value, and null is the only Void value.
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
        else {
            // The status and button keep their values, so the user can tap add again.
            fragment.showAlertMessage(R.string.np__string_service_oponent_profile_status_failed_to_add_buddy_label_key);
        }
    }
}
