package com.pelverix.android.ui.invite;

import android.support.v4.app.DialogFragment;

/**
 * COMPILE-TIME PLACEHOLDER, not the invite screen: the dialog type that
 * ui/tournaments/ChallengesFragment shows, so that it compiles before the invite screen is
 * written. Delete this file when src/main/java has ui/invite/InviteFriendsDialog.java.
 */
public class InviteFriendsDialog extends DialogFragment {
}
