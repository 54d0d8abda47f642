package com.pelverix.android.ui.dialogs2;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import com.pelverix.android.open.NPLog;

import java.util.ArrayList;

/**
 * COMPILE-TIME PLACEHOLDER, not the launcher: only the members that the social screens (ui/stream,
 * ui/buddies, ui/profile) call, so that they compile before the tournament screens are brought
 * into the build. It launches nothing and only logs. Delete this file when src/main/java's
 * ui/dialogs2 leaves the compiler excludes.
 */
public final class TournamentLauncher {

	private TournamentLauncher() {
	}

	public static void launchRandom(final Activity activity, final FragmentManager fragmentManager) {
		NPLog.e("Tournament launcher not in the build: no random tournament");
	}

	public static void launchBuddies(final Activity activity, final FragmentManager fragmentManager, final ArrayList<String> buddies) {
		NPLog.e("Tournament launcher not in the build: no tournament with " + buddies);
	}
}
