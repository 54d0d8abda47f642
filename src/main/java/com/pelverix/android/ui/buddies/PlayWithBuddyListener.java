/*
 * Starts a buddy challenge with one user. A logged-in user goes straight to TournamentLauncher
 * with a one-element buddy list. A guest first sees the sign-up flow, and the same launch runs
 * from its completion callback.
 */
package com.pelverix.android.ui.buddies;

import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ui.dialogs.SignUpLauncher;
import com.pelverix.android.ui.dialogs2.TournamentLauncher;

import java.util.ArrayList;

final class PlayWithBuddyListener implements BuddyActionListener {

	final BuddiesFragment fragment;
	
	PlayWithBuddyListener(BuddiesFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onBuddyAction(final String userId) {
		Analytics.logEvent("NPA_BUDDIES_PLAY_WITH_BUDDY");
		if (AccountManager.getInstance().isLoggedIn()) {
			ArrayList<String> buddies = new ArrayList<>();		
			buddies.add(userId);
			TournamentLauncher.launchBuddies(fragment.getActivity(), fragment.getChildFragmentManager(), buddies);
		} else {
			
			// userId is final so this callback can use it after sign-up; the activity and child
			// fragment manager are read then, not when the button was tapped.
			SignUpLauncher.SignUpCallback completed = new SignUpLauncher.SignUpCallback() {
				@Override
				public void onCompleted() {
					ArrayList<String> buddies = new ArrayList<>();		
					buddies.add(userId);
					TournamentLauncher.launchBuddies(fragment.getActivity(), fragment.getChildFragmentManager(), buddies);
				}
			};
			
			SignUpLauncher.showSignUp(SignUpLauncher.ActionType.CHALLENGE_BUDDY, fragment.getChildFragmentManager(), completed);
		}
	}

}
