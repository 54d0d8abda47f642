/*
 * Shows the buddies of the user whose ID arrives in the BUNDLE_KEY_USER_ID argument. Loading takes
 * two requests: first the buddy list, then the statuses of all its IDs. After that, each buddy
 * becomes a PlayerBuddyItem, with the logged-in user's own row marked as self. Tapping a row opens
 * that buddy's profile. Tapping its button goes through actionListener, a fresh status fetch and
 * BuddyStatusCallback, which calls back into addBuddy or challengeBuddy here. A successful buddy
 * request reloads the whole list.
 */
package com.pelverix.android.ui.buddies;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddy.BuddyInfo;
import com.pelverix.android.buddy.BuddyManager;
import com.pelverix.android.buddy.BuddyManager.BuddyListCallback;
import com.pelverix.android.buddy.BuddyManager.BuddyStatus;
import com.pelverix.android.buddy.BuddyManager.ResultCallback;
import com.pelverix.android.buddy.BuddyManager.StatusMapCallback;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.base.BaseDialogFragment;
import com.pelverix.android.ui.dialogs2.TournamentLauncher;
import com.pelverix.android.ui.profile.ProfileDialogHelper;
import com.pelverix.android.ui.profile.ProfileDialogHelper.ProfileResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dialog showing the buddies list of a given user profile.
 *
 */
public final class UserProfileBuddiesDialog extends BaseDialogFragment {
	
	/**
	 * Stays null when the argument is missing and is passed on unchanged to getBuddiesOfUser.
	 */
	private String userId;
	
	private ListView buddiesList;
	private ImageButton backButton;
	BuddyListAdapter<PlayerBuddyItem> adapter;
	
	/**
	 * Shared by every row; it fetches the status of the tapped user again instead of using the one
	 * the row was built with, so the add-or-play choice follows the status at tap time.
	 */
	final BuddyActionListener actionListener = new BuddyActionListener() {
		@Override
		public void onBuddyAction(String userId) {
			
			ArrayList<String> userIds = new ArrayList<String>();
			userIds.add(userId);
			
			BuddyManager.getInstance().getStatuses(userIds, new BuddyStatusCallback(UserProfileBuddiesDialog.this, userId));
		}
	};

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Grab the user ID.
		Bundle args = getArguments();
		if (args != null && args.containsKey("BUNDLE_KEY_USER_ID")) {
			userId = args.getString("BUNDLE_KEY_USER_ID");
		}
		
		View rootView = inflater.inflate(R.layout.np__dialog_user_profile_buddies, container, false);
		
		this.backButton = (ImageButton) rootView.findViewById(R.id.np__user_profile_buddies_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Analytics.logEvent("NPA_PLAYER_BUDDIES_CANCELLED");
				dismissDialog();
			}
		});
		
		// Buddies list.
		this.buddiesList = (ListView) rootView.findViewById(R.id.np__user_profile_buddies_list);
		// The adapter exists before loadBuddies runs, so the status callback has a list to fill.
		adapter = new BuddyListAdapter<PlayerBuddyItem>(getActivity());
		this.buddiesList.setAdapter(adapter);
		
		// Fetch buddies.
		loadBuddies();
		
		// Add click on buddy item to open profile dialog.
		buddiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				
				Analytics.logEvent("NPA_PLAYER_BUDDIES_INFO_PRESSED");
				
				// Request profile for the selected buddy.
				showMessage(R.string.np__string_service_status_loading_label_key);
				ProfileDialogHelper.showProfile(adapter.getItemAt(position).getUserId(), getChildFragmentManager(), new ProfileResultCallback() {
					
					@Override
					public void onResult(boolean result) {
						
						dismissProgress();
						
						if (!result) {
							showAlertMessage(R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
						}
					}
				});
				
			}
		});
		
		return super.onCreateView(inflater, (ViewGroup) rootView, savedInstanceState);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		// Logged on each resume, not only on first display.
		Analytics.logEvent("NPA_PLAYER_BUDDIES_DISPLAYED");
	}
	
	/**
	 * Shows a progress message, then ends in one of three ways: a null list shows an alert whose
	 * button closes this dialog, an empty list only removes the progress, and any other list leads
	 * to the status fetch that fills the adapter.
	 */
	private void loadBuddies() {
		
		// Show progress dialog.
		showMessage(R.string.np__string_service_status_loading_label_key);
		
		BuddyManager.getInstance().getBuddiesOfUser(userId, new BuddyListCallback() {
			
			@Override
			public void onBuddies(final List<BuddyInfo> buddies) {
			
				// Make sure we've got a valid list.
				if (buddies == null) {
					showAlert(R.string.np__string_service_player_buddies_failed_to_fetch_error_key, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dismissDialog();
						}
					});
					
					dismissProgress();
					return;
				}
				
				// If no buddies found, dismiss progress.
				if (buddies.isEmpty()) {
					// The adapter is left as it was, so a reload that finds no buddies keeps any
					// rows already shown.
					dismissProgress();
					return;
				}
				
				// Construct separate list of user IDs, for status fetching.
				final ArrayList<String> buddyIds = new ArrayList<String>(buddies.size());
				for (BuddyInfo info : buddies) {
					buddyIds.add(info.getUserId());
				}
				
				// Fetch user statuses.
				BuddyManager.getInstance().getStatuses(buddyIds, new StatusMapCallback() {
					
					@Override
					public void onStatuses(final Map<String, BuddyStatus> statuses) {
					
						// Convert to buddy items.
						List<PlayerBuddyItem> buddyItems = new ArrayList<PlayerBuddyItem>();
						// The comparison below ignores case, so an ID of "AbC" marks the row as
						// self for a logged-in user "abc".
						final String loggedInUserId = UserProfileManager.getInstance().getUserProfile().userDetails.userId;
						for (BuddyInfo info : buddies) {
							// Self rows and IDs absent from the map keep UNAVAILABLE, which
							// PlayerBuddyItem treats as offline.
							BuddyStatus status = BuddyStatus.UNAVAILABLE;
							final String statusKey = info.getUserId();
							final boolean isSelf = loggedInUserId.equalsIgnoreCase(statusKey);
							
							// If not self, fetch status from map.
							if (!isSelf && (statuses != null && statuses.containsKey(statusKey))) {
								status = statuses.get(statusKey);
							}
							
							// Every item shares actionListener, which receives the row's user ID
							// when its button is pressed.
							buddyItems.add(new PlayerBuddyItem(info, status, isSelf, actionListener));
						}
						
						// Add all items to data set.
						adapter.replaceItems(buddyItems);
						
						// Dismiss progress dialog.
						dismissProgress();
					}
				});
			}
		});
	}
	
	/**
	 * Sends a buddy request to the given user and refreshes the list on success.
	 */
	void addBuddy(final String buddyId) {
		BuddyManager.getInstance().sendBuddyRequest(buddyId, new ResultCallback() {
			
			@Override
			public void onResult(boolean result) {
				// A sent request reloads both the buddy list and the statuses, so the rows pick up
				// new labels.
				if (result) {
					// Refresh the list and update statuses.
					loadBuddies();
					return;
				}
				
				// Display error message in case of failure.
				showAlertMessage(R.string.np__string_service_player_buddies_failed_to_add_buddy_error_key);
			}
		});
	}
	
	/**
	 * Launches a tournament with the given buddy.
	 */
	void challengeBuddy(final String buddyId) {
		// TournamentLauncher takes a list of user IDs, so the single buddy is wrapped in a
		// one-element list.
		ArrayList<String> userIds = new ArrayList<String>();
		userIds.add(buddyId);
		
		TournamentLauncher.launchBuddies(getActivity(), getChildFragmentManager(), userIds);
	}
}
