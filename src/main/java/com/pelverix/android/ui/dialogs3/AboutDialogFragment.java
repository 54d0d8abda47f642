/*
 * Builds the About dialog and binds it once per onCreateView. The title, description header,
 * description and feedback label each come from a string resource that holds a key, and
 * StringService turns that key into the shown text. The back button logs a cancel event and
 * dismisses the dialog, and the feedback button logs a tap and passes the activity to
 * FeedbackMailer. Each resume logs a display event. The inflated root is handed to the base class
 * as the container, and the base class result is returned.
 */
package com.pelverix.android.ui.dialogs3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.util.FeedbackMailer;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.ui.base.BaseDialogFragment;

/**
 * About dialog fragment.
 */
public final class AboutDialogFragment extends BaseDialogFragment {

	/**
	 * Action bar TextView.
	 */
	private TextView titleView;
	
	/**
	 * Action bar back button.
	 */
	private ImageButton backButton;
	
	/**
	 * Description header TextView.
	 */
	private TextView descriptionHeaderView;
	
	/**
	 * Description TextView.
	 */
	private TextView descriptionView;
	
	/**
	 * Version TextView.
	 */
	private TextView versionView;
	
	/**
	 * Feedback button.
	 */
	private NPButton feedbackButton;

	/**
	 * Inflates without attaching (false), because the root is passed on to the base class, whose
	 * result is what this method returns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.np__dialog_about, container, false);
		this.titleView = (TextView) view.findViewById(R.id.np__dialog_action_bar_title);
		// The resource string is only a lookup key; the visible text is whatever StringService
		// returns for it. The same two-step lookup is used for every label below.
		final String title = getResources().getString(R.string.np__string_service_about_title_key);
		this.titleView.setText(StringService.getInstance().getString(title));
		
		this.backButton = (ImageButton) view.findViewById(R.id.np__dialog_action_bar_back_button);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_ABOUT_CANCELLED");
				dismissDialog();
			}
		});
		
		this.descriptionHeaderView = (TextView) view.findViewById(R.id.np__about_description_header_text);
		final String descriptionHeader = getResources().getString(R.string.np__string_service_about_description_header_text_key);
		this.descriptionHeaderView.setText(StringService.getInstance().getString(descriptionHeader));
		
		this.descriptionView = (TextView) view.findViewById(R.id.np__about_description_text);
		final String description = getResources().getString(R.string.np__string_service_about_description_text_key);
		this.descriptionView.setText(StringService.getInstance().getString(description));
		
		this.versionView = (TextView) view.findViewById(R.id.np__about_version);
		// Composed as the resource label, one space and a literal written here, so changing the
		// shown version means editing this line.
		this.versionView.setText(getResources().getString(R.string.np__about_version) + " 2.0.3");
		
		this.feedbackButton = (NPButton) view.findViewById(R.id.np__about_feedback_button);
		final String buttonLabel = getResources().getString(R.string.np__string_service_about_button_key);
		this.feedbackButton.setText(StringService.getInstance().getString(buttonLabel));
		this.feedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_ABOUT_SEND_FEEDBACK_TAPPED_ITEM");
				FeedbackMailer.sendFeedback(getActivity());
			}
		});
		
		// The cast needs the layout's root to be a ViewGroup; any other root type throws
		// ClassCastException here.
		return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
	}

	/**
	 * Runs on every resume, not only the first show, so coming back to the dialog after another
	 * activity covered it logs the display event again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		Analytics.logEvent("NPA_ABOUT_DISPLAYED");
	}
}
