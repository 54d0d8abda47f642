/*
 * Starts a buddy request to the opponent shown by an OpponentProfileFragment when its add-buddy
 * button is pressed. A logged-in user sends the request at once. Otherwise the sign-up flow opens,
 * and the same request is sent once sign-up completes. Either path shows a loading message and
 * hands the result to an AddBuddyResultCallback bound to the same fragment and button.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddy.BuddyManager;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.ui.dialogs.SignUpLauncher;

final class AddBuddyClickListener implements View.OnClickListener {

    final OpponentProfileFragment fragment;

    final NPButton button;

    AddBuddyClickListener(OpponentProfileFragment profileFragment, NPButton buddyButton) {

        fragment = profileFragment;
        button = buddyButton;
    }

    @Override
    public void onClick(View v) {

        // Recorded before the login check, so presses that lead to sign-up are counted too.
        Analytics.trackEvent("NPA_OPPONENT_ADD_BUDDY_PRESSED");
        if (AccountManager.getInstance().isLoggedIn()) {
            fragment.showMessage(R.string.np__string_service_status_loading_label_key);

            BuddyManager.getInstance().sendBuddyRequest(fragment.getUserProfile().userId, new AddBuddyResultCallback(fragment, button));

            return;
        }

        SignUpLauncher.showSignUp(SignUpLauncher.ActionType.ADD_BUDDY, fragment.getChildFragmentManager(), new SignUpLauncher.SignUpCallback() {
            @Override
            public void onCompleted() {
                fragment.showMessage(R.string.np__string_service_status_loading_label_key);

                BuddyManager.getInstance().sendBuddyRequest(fragment.getUserProfile().userId, new AddBuddyResultCallback(fragment, button));
            }
        });
    }
}
