/*
 * Walks each row of the more page in one test, on a MoreFragment shown through SocialScreens'
 * showPage. It checks the profile name, the privacy page URL, the feedback mail intent and the
 * about version, then signs out from settings. Sign-out is confirmed through the alert and
 * observed as the activity finishing and the account being logged out.
 */
package com.pelverix.android.ui.dialogs3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.pelverix.android.R;
import com.pelverix.android.TestServices;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.ui.SocialScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The more tab: profile row, privacy page, feedback mail, about, and sign out from settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest extends SocialScreens {

	@Test
	public void moreRowsAndSettingsSignOut() {
		// The profile row shows the name of the account the shared base set up.
		final MoreFragment more = showPage(MoreFragment.class);
		final View view = more.getView();
		assertEquals("Ann", text(view, R.id.np__more_profile_name));
		assertEquals("Settings", text(view.findViewById(R.id.np__more_list_item_settings), R.id.np__more_list_item_text));

		click(view, R.id.np__more_list_item_privacy);
		final PrivacyDialogFragment privacy = awaitShown(more.getChildFragmentManager(), "NPDialogFragmentPrivacy");
		final WebView page = (WebView) privacy.getView().findViewById(R.id.np__privacy_web_view_content);
		// Only the scheme of the loaded URL is checked.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://"));

		click(view, R.id.np__more_list_item_send_feedback);
		// The feedback row starts an activity instead of a dialog; getNextStartedActivity returns
		// its intent.
		final Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());

		click(view, R.id.np__more_list_item_about);
		final AboutDialogFragment about = awaitShown(more.getChildFragmentManager(), "NPDialogFragmentAbout");
		assertEquals("Version 2.0.3", text(about.getView(), R.id.np__about_version));

		click(view, R.id.np__more_list_item_settings);
		final SettingsDialogFragment settings = awaitShown(more.getChildFragmentManager(), "NPDialogFragmentSettings");
		click(settings.getView(), R.id.np__settings_signout_button);
		assertEquals("Do you want to sign out?", alertMessage());
		// Confirming the alert starts the sign-out, which ends by finishing the activity.
		confirmAlert();
		await("sign-out", new TestServices.Check() {
			@Override
			public boolean done() {
				return activity.isFinishing();
			}
		});
		assertFalse(AccountManager.isLoggedIn());
	}
}
