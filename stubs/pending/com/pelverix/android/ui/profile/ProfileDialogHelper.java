package com.pelverix.android.ui.profile;

import android.support.v4.app.FragmentManager;

/**
 * COMPILE-TIME PLACEHOLDER, not the profile dialogs: only the members that
 * ui/tournaments/ResultsItemClickListener calls, so that it compiles before the profile screens
 * are brought into the build. It shows no profile and reports that. Delete this file when
 * src/main/java's ui/profile leaves the compiler excludes.
 */
public final class ProfileDialogHelper {

	public interface ProfileResultCallback {
		void onResult(boolean isSuccess);
	}

	private ProfileDialogHelper() {
	}

	public static void showProfile(String userId, FragmentManager manager, ProfileResultCallback callback) {
		if (callback != null) {
			callback.onResult(false);
		}
	}
}
