/*
 * Builds the settings dialog, whose title, about, feedback and sign-out labels come from
 * StringService keys, and logs an analytics event for each tap. About opens a nested
 * AboutDialogFragment and feedback goes through FeedbackMailer. Sign-out starts a chain:
 * SignOutClickListener asks for confirmation, SignOutAlertListener starts the sign-out, and
 * SignOutApprovedCallback finishes the activity once closing is allowed. Each link reaches back to
 * this fragment through the one before it. The sign-out button appears only if the account was
 * logged in when the view was built.
 */
package com.pelverix.android.ui.dialogs3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.common.util.FeedbackMailer;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.ui.base.BaseDialogFragment;

/**
 * Settings dialog fragment.
 */
public final class SettingsDialogFragment extends BaseDialogFragment {

	/**
	 * Action bar title.
	 */
	private TextView titleView;
	
	/**
	 * Action bar back button.
	 */
	private ImageButton backButton;
	
	/**
	 * About button.
	 */
	private Button aboutButton;
	
	/**
	 * Feedback button.
	 */
	private Button feedbackButton;
	
	/**
	 * Sign out button.
	 */
	private Button signOutButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.np__dialog_settings, container, false);
		this.titleView = (TextView) view.findViewById(R.id.np__dialog_action_bar_title);
		final String title = getResources().getString(R.string.np__string_service_settings_title_key);
		this.titleView.setText(StringService.getInstance().getString(title));
		
		this.backButton = (ImageButton) view.findViewById(R.id.np__dialog_action_bar_back_button);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_SETTINGS_CANCELLED");
				dismissDialog();
			}
		});
		
		this.aboutButton = (Button) view.findViewById(R.id.np__settings_about_button);
		final String aboutLabel = getResources().getString(R.string.np__string_service_settings_about_button_key);
		this.aboutButton.setText(StringService.getInstance().getString(aboutLabel));
		this.aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_SETTINGS_ABOUT_PRESSED");
				// Shown through this dialog's own child fragment manager, so About nests inside
				// settings rather than beside it.
				final AboutDialogFragment dialogFragment = new AboutDialogFragment();
				dialogFragment.show(getChildFragmentManager(), "NPDialogFragmentAbout");
			}
		});
		
		this.feedbackButton = (Button) view.findViewById(R.id.np__settings_feedback_button);
		final String feedbackLabel = getResources().getString(R.string.np__string_service_settings_feedback_button_key);
		this.feedbackButton.setText(StringService.getInstance().getString(feedbackLabel));
		this.feedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_SETTINGS_SEND_FEEDBACK_PRESSED");
				FeedbackMailer.sendFeedback(getActivity());
			}
		});
		
		this.signOutButton = (Button) view.findViewById(R.id.np__settings_signout_button);
		// Login state is read once here, and a later change does not update the button until the
		// view is rebuilt. GONE also removes the button's space from the layout, and a hidden
		// button gets no listener.
		if (AccountManager.getInstance().isLoggedIn()) {
			this.signOutButton.setVisibility(View.VISIBLE);
			final String signOutLabel = getResources().getString(R.string.np__string_service_settings_signout_button_key);
			this.signOutButton.setText(StringService.getInstance().getString(signOutLabel));
			// The listener gets this fragment so that later links in the sign-out chain can call
			// showMessage and dismissProgress on it and reach its activity at the end.
			this.signOutButton.setOnClickListener(new SignOutClickListener(this));
		} else {
			this.signOutButton.setVisibility(View.GONE);
		}
		
		return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Analytics.logEvent("NPA_SETTINGS_DISPLAYED");
	}
}
