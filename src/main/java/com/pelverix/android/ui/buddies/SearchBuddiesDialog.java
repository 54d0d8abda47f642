/*
 * Lets the user search registered users by typing. Each change of the search box clears the
 * results and, when text remains, starts a search whose answer fills the list only if the box
 * still holds the same text. Tapping a result shows a loading message and opens that user's
 * profile, with an alert if the profile cannot be fetched. The cancel button empties both the box
 * and the list, and the back button closes the dialog. The adapter and results container are
 * created in onCreateView and read later by the listeners registered there.
 */
package com.pelverix.android.ui.buddies;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddy.BuddyManager;
import com.pelverix.android.buddy.BuddyManager.SearchResultCallback;
import com.pelverix.android.buddy.UserSearchResult;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.ui.base.BaseDialogFragment;
import com.pelverix.android.ui.profile.ProfileDialogHelper;
import com.pelverix.android.ui.profile.ProfileDialogHelper.ProfileResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog enabling searching for buddies amongst the registered users.
 * 
 */
public final class SearchBuddiesDialog extends BaseDialogFragment {
	
	private ListView resultsList;
	
	private ImageButton backButton;
	private ImageButton searchButton;
	private ImageButton cancelButton;
	
	private EditText searchBox;
	
	/**
	 * Shown only while the current text has results; hidden on each text change and on cancel.
	 */
	View resultsContainer;
	
	/**
	 * Holds one BuddyEntry per search result and is re-sorted by the adapter on every change.
	 */
	BuddyListAdapter<BuddyEntry> adapter;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.np__dialog_buddies_search_users, container, false);
		
		this.backButton = (ImageButton) rootView.findViewById(R.id.np__buddies_search_users_dialog_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dismissDialog();
			}
		});
		
		this.searchButton = (ImageButton) rootView.findViewById(R.id.np__buddies_search_users_dialog_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		this.cancelButton = (ImageButton) rootView.findViewById(R.id.np__buddies_search_users_dialog_cancel_button);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Analytics.logEvent("NPA_BUDDIES_SEARCH_CANCELLED");
				
				// Emptying the box also fires onTextChanged, which clears the adapter again and
				// starts no search because the text is empty.
				searchBox.setText("");
				adapter.clear();
				resultsContainer.setVisibility(View.INVISIBLE);
			}
		});
		
		
		// Search result view container.
		this.resultsContainer = rootView.findViewById(R.id.np__buddies_search_users_dialog_list_container);
		
		// Search results.
		this.resultsList = (ListView) rootView.findViewById(R.id.np__buddies_search_users_dialog_list);
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Analytics.logEvent("NPA_BUDDIES_SEARCH_TAPPED_BUDDY");
				
				// Request profile for the selected buddy.
				showMessage(R.string.np__string_service_status_loading_label_key);
				// The position indexes the adapter's own sorted list, the same list the ListView
				// shows.
				ProfileDialogHelper.showProfile(adapter.getItemAt(position).getUserId(), getChildFragmentManager(), new ProfileResultCallback() {
					
					@Override
					public void onResult(boolean result) {
						
						// Progress is dismissed on both outcomes, before any alert appears.
						dismissProgress();
						
						if (!result) {
							showAlertMessage(R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
						}
					}
				});
			}
		});
		
		// Results adapter.
		adapter = new BuddyListAdapter<BuddyEntry>(getActivity());
		resultsList.setAdapter(adapter);
		
		// Search box.
		this.searchBox = (EditText) rootView.findViewById(R.id.np__buddies_search_users_dialog_search_box);
		// The resource string is a key that StringService turns into the displayed hint.
		searchBox.setHint(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_buddies_edit_textx_search_key)));
		
		// Show keyboard.
		focusAndShowKeyboard(searchBox);
		
		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
				// Always clear adapter content.
				adapter.clear();
				// Hiding the container at once keeps results for the previous text off screen
				// while a new search runs.
				resultsContainer.setVisibility(View.INVISIBLE);
				
				// An empty box, for example after cancel or after deleting every character, issues
				// no search.
				if (s.length() > 0) {
					
					Analytics.logEvent("NPA_BUDDIES_SEARCH_EXECUTED");

					// A search starts on every text change, e.g. typing "abc" issues searches for
					// "a", "ab" and "abc". Only the answer for the text still in the box is shown.
					final String query = s.toString();
					BuddyManager.getInstance().searchUsers(query, new SearchResultCallback()  {

						@Override
						public void onResults(List<UserSearchResult> results) {

							// If no results, or the text has changed since, just return.
							if (results == null || results.isEmpty() || !query.equals(searchBox.getText().toString())) {
								return;
							}
							
							// If results are present, make the results view visible.
							final ArrayList<BuddyEntry> entries = new ArrayList<BuddyEntry>();
							for (UserSearchResult result : results) {
								entries.add(new BuddyEntry(result));
							}

							resultsContainer.setVisibility(View.VISIBLE);
							// replaceItems sorts through notifyDataSetChanged, so the rows appear
							// in the adapter's order rather than in the order of the results.
							adapter.replaceItems(entries);
						}
					});
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// rootView is handed to BaseDialogFragment as the container argument, and the dialog shows
		// whatever view that call returns.
		return super.onCreateView(inflater, (ViewGroup) rootView, savedInstanceState);
	}
}
