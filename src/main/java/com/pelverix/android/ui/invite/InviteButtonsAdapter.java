/*
 * Shows three invite buttons and, when one is tapped, starts a share intent for that channel. The
 * row position indexes LABELS and is also passed to invite as the channel number. invite fills the
 * subject and message with the game's name and store address from the current user profile, logs
 * an analytics event, then starts the activity. If no installed app can take the intent, the
 * failure is only logged. Every label and text comes from a resource that holds a key, which
 * StringService turns into the shown string.
 */
package com.pelverix.android.ui.invite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.util.Placeholders;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;

/**
 * The invite buttons: each row sends an invite to play the game through a platform share intent,
 * by text message, by e-mail, or through any application that shares text.
 */
public final class InviteButtonsAdapter extends BaseAdapter {

	/**
	 * The channel values equal the row positions, so LABELS must keep this order: position 1 shows
	 * the e-mail label, and tapping it calls invite(1), which builds the e-mail intent.
	 */
	static final int SMS = 0;
	static final int EMAIL = 1;
	static final int SHARE = 2;

	private static final int[] LABELS = { R.string.np__string_service_invite_friends_button_sms_key,
			R.string.np__string_service_invite_friends_button_email_key,
			R.string.np__string_service_invite_friends_button_share_key };

	private final Activity activity;

	public InviteButtonsAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final int getCount() {
		return LABELS.length;
	}

	@Override
	public final Object getItem(int position) {
		// The item is the label's resource id, boxed as an Integer.
		return LABELS[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so the text and the click listener are set again on
		// every call to match the new position.
		final NPButton button = (NPButton) (convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.np__layout_invite_button, parent, false));
		button.setText(getString(LABELS[position]));
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position doubles as the channel number.
				invite(position);
			}
		});
		return button;
	}

	/**
	 * Opens the share screen of the chosen channel with the invite text.
	 */
	final void invite(int channel) {
		final String subject = fillIn(getString(R.string.np__string_service_invite_friends_subject_key));
		final String message = fillIn(getString(R.string.np__string_service_invite_friends_message_key));
		Intent intent;
		if (channel == SMS) {
			Analytics.logEvent("NPA_INVITE_FRIENDS_SMS_PRESSED");
			// A bare "smsto:" leaves the recipient to the messaging app; the text travels in the
			// "sms_body" extra.
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", message);
		} else if (channel == EMAIL) {
			Analytics.logEvent("NPA_INVITE_FRIENDS_EMAIL_PRESSED");
			// A "mailto:" with no address limits the handlers to mail apps and lets the user
			// choose the recipient.
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, message);
		} else {
			// Any channel other than SMS or EMAIL ends up here.
			Analytics.logEvent("NPA_INVITE_FRIENDS_SHARE_PRESSED");
			final Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, subject);
			send.putExtra(Intent.EXTRA_TEXT, message);
			// The chooser shows the app picker on every tap, titled with the invite title.
			intent = Intent.createChooser(send, getString(R.string.np__string_service_invite_friends_title_key));
		}

		try {
			// startActivity throws ActivityNotFoundException when no installed app handles the
			// intent, for example on a device with no SMS app.
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			NPLog.e("No application to send the invite: " + e);
		}
	}

	/**
	 * Puts the game's name and store address in the text.
	 */
	private static String fillIn(String text) {
		final NPUserProfile.GameDetails game = UserProfileManager.getInstance().getUserProfile().gameDetails;
		// Without game details, the placeholders are left in the text unchanged.
		if (game != null) {
			text = Placeholders.replacePlaceholder(text, Placeholders.Placeholder.GAME_NAME, game.name);
			text = Placeholders.replacePlaceholder(text, Placeholders.Placeholder.TARGET_URL, game.storeUrl);
		}
		return text;
	}

	private String getString(int keyResId) {
		// The resource string is a key, not text; StringService maps it to the localized string.
		return StringService.getInstance().getString(activity.getResources().getString(keyResId));
	}
}
