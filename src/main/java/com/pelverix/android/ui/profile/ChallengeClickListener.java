/*
 * Opens the buddy tournament launcher with the shown opponent as the only invitee when the
 * challenge button is pressed. Logged-in users go straight to the launcher. Others first pass
 * through sign-up, and the launch runs from its completion callback.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ui.dialogs.SignUpLauncher;
import com.pelverix.android.ui.dialogs2.TournamentLauncher;

import java.util.ArrayList;

final class ChallengeClickListener implements View.OnClickListener {

    final OpponentProfileFragment fragment;

    ChallengeClickListener(OpponentProfileFragment opponentProfileFragment) {

        fragment = opponentProfileFragment;
    }

    @Override
    public void onClick(View v) {

        Analytics.trackEvent("NPA_OPPONENT_CHALLENGE_PRESSED");

        if (AccountManager.getInstance().isLoggedIn()) {
            // launchBuddies takes a list of ids, and here the list holds exactly one entry, the
            // opponent's id.
            final ArrayList<String> buddiesId = new ArrayList<String>();
            buddiesId.add(fragment.getUserProfile().userId);
            TournamentLauncher.launchBuddies(fragment.getActivity(), fragment.getChildFragmentManager(), buddiesId);
            return;
        }

        SignUpLauncher.showSignUp(SignUpLauncher.ActionType.CHALLENGE_BUDDY, fragment.getChildFragmentManager(), new SignUpLauncher.SignUpCallback() {
            @Override
            public void onCompleted() {
                // The opponent's id and the activity are read when sign-up completes, not when the
                // button was pressed.
                final ArrayList<String> buddiesId = new ArrayList<String>();
                buddiesId.add(fragment.getUserProfile().userId);
                TournamentLauncher.launchBuddies(fragment.getActivity(), fragment.getChildFragmentManager(), buddiesId);
            }
        });
    }
}
