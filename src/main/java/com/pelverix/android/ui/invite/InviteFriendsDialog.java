/*
 * Builds the invite dialog's view. It has a title bar whose back button logs a cancel event and
 * dismisses the dialog, a heading, and a list of the InviteButtonsAdapter rows that send the
 * invites. The inflated layout is passed as the container to BaseDialogFragment's onCreateView,
 * and that call's result is what this method returns. Each resume logs a displayed event.
 */
package com.pelverix.android.ui.invite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.ui.base.BaseDialogFragment;

/**
 * Full-screen dialog offering the invite buttons.
 */
public final class InviteFriendsDialog extends BaseDialogFragment {

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.np__dialog_invite_friends, container, false);

		final TextView titleView = (TextView) view.findViewById(R.id.np__dialog_action_bar_title);
		titleView.setText(getKeyString(R.string.np__string_service_invite_friends_title_key));

		final ImageButton backButton = (ImageButton) view.findViewById(R.id.np__dialog_action_bar_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_INVITE_FRIENDS_CANCELLED");
				dismissDialog();
			}
		});

		final TextView inviteTitle = (TextView) view.findViewById(R.id.np__invite_friends_title);
		inviteTitle.setText(getKeyString(R.string.np__string_service_buddies_invite_title_key));

		final ListView buttonsList = (ListView) view.findViewById(R.id.np__invite_friends_buttons_list);
		// The activity supplies the rows' layout inflater and also starts the share intents.
		buttonsList.setAdapter(new InviteButtonsAdapter(getActivity()));

		return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// This runs on every resume, not only the first, so coming back from a share app logs the
		// event again.
		Analytics.logEvent("NPA_INVITE_FRIENDS_DISPLAYED");
	}

	private String getKeyString(int keyResId) {
		// The resource holds a key that StringService turns into the localized text.
		return StringService.getInstance().getString(getResources().getString(keyResId));
	}
}
