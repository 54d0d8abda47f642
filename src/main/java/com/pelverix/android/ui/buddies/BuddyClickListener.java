/*
 * Opens the profile of a tapped buddy row. It takes the user ID from the fragment's adapter at the
 * tapped position, shows a loading message and asks ProfileDialogHelper to show the profile in the
 * fragment's child fragment manager. The result callback hides the message and shows an alert only
 * when fetching failed.
 */
package com.pelverix.android.ui.buddies;

import android.view.View;
import android.widget.AdapterView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ui.profile.ProfileDialogHelper;

final class BuddyClickListener implements AdapterView.OnItemClickListener {

	final BuddiesFragment fragment;
	
	BuddyClickListener(BuddiesFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Analytics.logEvent("NPA_BUDDIES_TAPPED_BUDDY");
		
		fragment.showMessage(R.string.np__string_service_status_loading_label_key);
		
		String userId = fragment.buddiesAdapter.getItemAt(position).getUserId();
		ProfileDialogHelper.showProfile(userId, fragment.getChildFragmentManager(), new ProfileDialogHelper.ProfileResultCallback() {

			@Override
			public void onResult(boolean success) {
				fragment.dismissProgress();
				if (!success) {
					fragment.showAlertMessage(R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
				}
			}
		});
	}

}
