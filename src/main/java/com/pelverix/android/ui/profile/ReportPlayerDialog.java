/*
 * Shows a dialog where the user reports another player by picking one reason from the signed-in
 * user's screenSettings.flagOpponent.flagOptions. ReportPlayerAdapter supplies the reason buttons,
 * and the report button sits as a footer under the list. ReportButtonListener reads the
 * package-visible fields userId, selectedReason and reportButton. Choosing a reason marks the
 * report button selected and deselecting clears it, and only a selected report button sends. The
 * user id comes from the fragment arguments or from saved state.
 */
package com.pelverix.android.ui.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.base.BaseDialogFragment;

import java.util.List;

public final class ReportPlayerDialog extends BaseDialogFragment {
	
	
	private ListView reasonsList;

	private ImageButton closeButton;

	private ReportPlayerAdapter reasonsAdapter;

	/**
	 * The reason button currently styled as selected, or null when none is; resetSelection checks
	 * it to decide whether the report button goes back to inactive.
	 */
	private Button selectedButton;

	NPButton reportButton;

	/**
	 * Set on every tap of a reason, including a tap that deselects it, so sending is gated by the
	 * report button's selected state and not by this field.
	 */
	NPUserProfile.FlagOption selectedReason;

	private TextView titleView;

	String userId;

	private TextView descriptionView;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.NP___ReportPlayer_Dialog);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Bundle args = getArguments();
		if (args != null && args.containsKey("BUNDLE_KEY_USER_ID")) {
			this.userId = args.getString("BUNDLE_KEY_USER_ID");
		}
		
		// Saved state is read after the arguments, so a restored id overrides the one in the
		// arguments.
		if (savedInstanceState != null) {
			userId = savedInstanceState.getString("user-id");
		}
		
		final View root = inflater.inflate(R.layout.np__dialog_report_user, container, false);
		
		
		
		titleView = (TextView) root.findViewById(R.id.np__report_player_action_bar_title);
		titleView.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_report_player_title_key)));
		
		descriptionView = (TextView) root.findViewById(R.id.np__report_player_description);
		descriptionView.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_report_player_description_key)));
		
		closeButton = (ImageButton) root.findViewById(R.id.np__report_player_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_REPORT_PLAYER_CANCELLED");
				dismissDialog();
			}
		});
		
		reasonsList = (ListView) root.findViewById(R.id.np__report_player_buttons_list);
		
		// Inflated without a parent because addFooterView below attaches it to the list.
		final LinearLayout footer = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.np__layout_report_player_button, null);
		
		reportButton = (NPButton) footer.findViewById(R.id.np__report_player_report_button);
		reportButton.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_report_player_button_report_key)));

		reportButton.setOnClickListener(new ReportButtonListener(this));
		reasonsList.addFooterView(footer);
		
		reasonsAdapter = new ReportPlayerAdapter(getActivity(), new ReportPlayerAdapter.ReportPlayerSelectedListener() {
			
			@Override
			public void onSelected(Button button, NPUserProfile.FlagOption flagOption) {
				if (button.isSelected()) {
					resetSelection(button);
				} else {
					Analytics.logEvent("NPA_REPORT_PLAYER_TAPPED_ITEM");
					resetSelection(selectedButton);
					button.setSelected(true);
					button.setTextColor(getResources().getColor(R.color.np__report_player_button_active_text_color));
					selectedButton = button;
					
					reportButton.setTextColor(getResources().getColor(R.color.np__white));
					reportButton.setColor(getResources().getColor(R.color.np__palette_red));
					reportButton.setSelected(true);
				}
				selectedReason = flagOption;
			}
		});
		
		
		reasonsList.setAdapter(reasonsAdapter);
		
		final UserProfileManager manager = UserProfileManager.getInstance();
		final NPUserProfile profile = manager.getUserProfile();
		// A missing signed-in profile or settings object throws NullPointerException here.
		List<NPUserProfile.FlagOption> flagOptions = profile.screenSettings.flagOpponent.flagOptions;
		reasonsAdapter.setItems(flagOptions);
		
		int width = getResources().getDimensionPixelSize(R.dimen.np__report_player_dialog_width);
		int height = getResources().getDimensionPixelSize(R.dimen.np__report_player_dialog_height);
		getDialog().getWindow().setLayout(width, height);
		
		return super.onCreateView(inflater, (ViewGroup) root, savedInstanceState);
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Saved under "user-id", the key onCreateView reads back.
		outState.putString("user-id", userId);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected final void applyBackground(View root) {
		// Do nothing
	}

	/**
	 * Restyles the given reason button as inactive and clears selectedButton. Then, whenever no
	 * button is selected, it returns the report button to red text on light grey and unselected.
	 * On the first pick the argument is null, so only that second step runs before onSelected
	 * turns the report button active again.
	 */
	private void resetSelection(Button button) {
		if (button != null) {
			button.setSelected(false);
			button.setTextColor(getResources().getColor(R.color.np__report_player_button_inactive_text_color));
			selectedButton = null;
		}
		
		if (selectedButton == null) {
			reportButton.setTextColor(getResources().getColor(R.color.np__palette_red));
			reportButton.setColor(getResources().getColor(R.color.np__grey_super_light));
			reportButton.setSelected(false);
		}
	}
	
	/**
	 * Declared here so that the listeners of this package (ReportButtonListener) can close the dialog.
	 */
	@Override
	protected final void dismissDialog() {
		super.dismissDialog();
	}

	@Override
	public final void onResume() {
		super.onResume();
		
		Analytics.logEvent("NPA_REPORT_PLAYER_DISPLAYED");
	}

}
