package com.pelverix.android.ui.base;

import android.text.TextUtils;
import android.util.Patterns;

import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Checks the e-mail address a user signs in or up with.
 */
public final class UsernameValidator {

	private UsernameValidator() {
	}

	/**
	 * Matches the address against the server's e-mail pattern from the settings, or against the
	 * platform's e-mail pattern while there is none.
	 */
	public static boolean isValid(String email) {
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		final UserProfileManager manager = UserProfileManager.getInstance();
		final NPUserProfile profile = (manager == null) ? null : manager.getUserProfile();
		if (profile != null && profile.screenSettings != null && profile.screenSettings.global != null
				&& !TextUtils.isEmpty(profile.screenSettings.global.emailValidationPattern)) {
			try {
				pattern = Pattern.compile(profile.screenSettings.global.emailValidationPattern);
			} catch (PatternSyntaxException e) {
				pattern = Patterns.EMAIL_ADDRESS;
			}
		}
		return email != null && pattern.matcher(email).matches();
	}
}
