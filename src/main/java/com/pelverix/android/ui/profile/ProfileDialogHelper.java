package com.pelverix.android.ui.profile;

import android.support.v4.app.FragmentManager;

import com.pelverix.android.account.AccountManager;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.dialogs.SignUpLauncher;

/**
 * Chooses between the current user's profile dialog and an opponent's profile dialog for a given
 * user ID.
 */
public final class ProfileDialogHelper {
    public interface ProfileResultCallback {
        void onResult(boolean isSuccess);
    }

    /**
     * If the required user ID is null or the same as the current user, shows the profile dialog.
     * Otherwise, shows the opponent profile dialog.
     * @param userId The ID of the required user.
     * @param manager The manager to use for the dialog.
     * @param callback (optional) - callback notified whether the dialog could be shown.
     */
    public static void showProfile(String userId,
                                   final FragmentManager manager, final ProfileResultCallback callback) {
        // A null ID counts as the current user. The comparison expects the current user's profile
        // and its details to be non-null.
        if ((userId == null) || (userId.equals(UserProfileManager.getInstance().getUserProfile().userDetails.userId))) {
            // Show the current user's profile dialog.
            if (AccountManager.getInstance().isLoggedIn()) {
                final ProfileFragment profileFragment = new ProfileFragment();
                profileFragment.show(manager, "NPDialogFragmentMyProfile");
                // Success is reported right after show is called, not when the dialog appears on
                // screen.
                if (callback != null) {
                    callback.onResult(true);
                }
            } else {
                // When logged out, the dialog and the callback run only if sign-up completes.
                // Otherwise the callback is never called.
                SignUpLauncher.showSignUp(SignUpLauncher.ActionType.EDIT_PROFILE, manager, new SignUpLauncher.SignUpCallback() {
                    @Override
                    public void onCompleted() {
                        final ProfileFragment profileFragment = new ProfileFragment();
                        profileFragment.show(manager, "NPDialogFragmentMyProfile");
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                });
            }

        } else {
            // The opponent's details are fetched first, and the dialog is built only once they
            // arrive.
            UserProfileManager.getInstance().fetchOpponentDetails(userId, new UserProfileManager.OpponentCallback() {
                @Override
                public void onSuccess(NPUserProfile.UserDetails userDetails) {
                    final OpponentProfileFragment opponentProfileFragment =
                            new OpponentProfileFragment(userDetails);
                    opponentProfileFragment.show(manager, "NPDialogFragmentUserProfile");
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }

                @Override
                public void onFailure() {
                    // On failure no dialog is shown, and only the callback learns of it.
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            });
        }
    }

    /**
     * Shows the current user's profile dialog.
     * @param manager The manager to use for the dialog.
     */
    public static void showProfile(FragmentManager manager) {
        // A null ID selects the current user's dialog, and a null callback means nobody is
        // notified.
        showProfile(null, manager, null);
    }
}
