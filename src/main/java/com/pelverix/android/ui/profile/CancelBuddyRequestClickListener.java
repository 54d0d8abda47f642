/*
 * Asks the user to confirm withdrawing an outgoing buddy request. The request is cancelled only
 * when the dialog's action is chosen, through a CancelBuddyRequestConfirmListener.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.open.ui.NPButton;

final class CancelBuddyRequestClickListener implements View.OnClickListener {

    final OpponentProfileFragment fragment;

    final NPButton button;

    CancelBuddyRequestClickListener(OpponentProfileFragment profileFragment, NPButton buddyButton) {

        fragment = profileFragment;
        button = buddyButton;
    }

    @Override
    public void onClick(View v) {
        Analytics.trackEvent("NPA_OPPONENT_REMOVE_BUDDY_PRESSED");
        // Passing this lets the confirm listener reach the same fragment and button, and the
        // cancel choice gets no listener.
        fragment.showAlertDialog(
                0,
                R.string.np__string_service_opponent_profile_cancel_outgoing_add_buddy_request_alert_message_key,
                R.string.np__string_service_opponent_profile_cancel_outgoing_add_buddy_request_alert_action_key,
                R.string.np__string_service_general_button_cancel_key,
                new CancelBuddyRequestConfirmListener(this),
                null);
    }
}
