/*
 * Opens the report-player dialog for the shown opponent when the flag action is pressed, sending a
 * user who is not logged in through sign-up first. Both paths build a ReportPlayerDialog whose
 * arguments carry the opponent's id under BUNDLE_KEY_USER_ID, and open it through the fragment
 * under the NPDialogFragmentReportPlayer tag.
 */
package com.pelverix.android.ui.profile;

import android.os.Bundle;
import android.view.View;

import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ui.dialogs.SignUpLauncher;

final class FlagClickListener implements View.OnClickListener {

    final OpponentProfileFragment fragment;

    FlagClickListener(OpponentProfileFragment opponentProfileFragment) {

        fragment = opponentProfileFragment;
    }

    @Override
    public void onClick(View v) {

        Analytics.trackEvent("NPA_OPPONENT_REPORT_PLAYER_PRESSED");

        if (AccountManager.getInstance().isLoggedIn()) {
            ReportPlayerDialog flagDialog = new ReportPlayerDialog();
            String userId = fragment.getUserProfile().userId;
            // A null id stops the flow with an IllegalArgumentException instead of opening a
            // dialog with no user to report.
            if (userId == null) {
                throw new IllegalArgumentException("putUriInBundle has to accept userId, not null");
            }
            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_KEY_USER_ID", userId);
            flagDialog.setArguments(bundle);

            fragment.openDialog(flagDialog, "NPDialogFragmentReportPlayer");
            return;
        }

        SignUpLauncher.showSignUp(SignUpLauncher.ActionType.FLAG, fragment.getChildFragmentManager(), new SignUpLauncher.SignUpCallback() {
            @Override
            public void onCompleted() {
                ReportPlayerDialog flagDialog = new ReportPlayerDialog();
                String userId = fragment.getUserProfile().userId;
                // The same check repeats here because the id is read again after sign-up
                // completes.
                if (userId == null) {
                    throw new IllegalArgumentException("putUriInBundle has to accept userId, not null");
                }
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_KEY_USER_ID", userId);
                flagDialog.setArguments(bundle);

                fragment.openDialog(flagDialog, "NPDialogFragmentReportPlayer");
            }
        });
    }
}
