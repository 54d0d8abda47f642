/*
 * Asks the user to confirm removing an existing buddy. Removal happens only through the
 * RemoveBuddyConfirmListener attached to the dialog's action.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.open.ui.NPButton;

final class RemoveBuddyClickListener implements View.OnClickListener {

    final OpponentProfileFragment fragment;

    final NPButton button;

    RemoveBuddyClickListener(OpponentProfileFragment profileFragment, NPButton buddyButton) {

        fragment = profileFragment;
        button = buddyButton;
    }

    @Override
    public void onClick(View v) {
        Analytics.trackEvent("NPA_OPPONENT_REMOVE_BUDDY_PRESSED");
        // The confirm listener is given this listener so it can reach the fragment and the button
        // to reset, and cancelling the dialog runs nothing.
        fragment.showAlertDialog(
                0,
                R.string.np__string_service_opponent_profile_remove_buddy_alert_message_key,
                R.string.np__string_service_opponent_profile_remove_buddy_alert_action_key,
                R.string.np__string_service_general_button_cancel_key,
                new RemoveBuddyConfirmListener(this),
                null);
    }
}
