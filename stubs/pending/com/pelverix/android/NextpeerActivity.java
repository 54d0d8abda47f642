package com.pelverix.android;

import android.support.v4.app.FragmentActivity;

/**
 * COMPILE-TIME PLACEHOLDER, not the dashboard activity: only the member that
 * ui/tournaments/TournamentLoadingFragment calls, so that it compiles before the activity is
 * brought into the build. Like the activity, it closes itself when told to dismiss (the facade's
 * notifications are not part of it). Delete this file when src/main/java's NextpeerActivity.java
 * leaves the compiler excludes.
 */
public class NextpeerActivity extends FragmentActivity {

	public void onShouldDismiss(boolean shouldFinish) {
		finish();
	}
}
