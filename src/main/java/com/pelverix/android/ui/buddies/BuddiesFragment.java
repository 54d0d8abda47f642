/*
 * Shows the buddies tab: pending incoming requests above the user's buddies, an invite-friends
 * section as the list footer, and pull-to-refresh. loadBuddies fills the adapter, triggered when
 * the page is shown, by pull-to-refresh, by a BuddiesChangedEvent while started, and by
 * AcceptRequestListener after an approval. Row taps go to BuddyClickListener, and row buttons go
 * to PlayWithBuddyListener or AcceptRequestListener; each calls back into this fragment. The
 * loading flag allows one load at a time.
 */
package com.pelverix.android.ui.buddies;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddy.BuddyInfo;
import com.pelverix.android.buddy.BuddyList;
import com.pelverix.android.buddy.BuddyManager;
import com.pelverix.android.buddy.BuddyRequest;
import com.pelverix.android.events.BuddiesChangedEvent;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.ui.base.BasePageFragment;
import com.pelverix.android.ui.invite.InviteButtonsAdapter;
import com.pelverix.android.ui.invite.InviteFriendsDialog;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public final class BuddiesFragment extends BasePageFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
	
	private SwipeRefreshLayout swipeRefresh;
	
	/**
	 * Package-private so BuddyClickListener can look up the tapped row's user.
	 */
	BuddyListAdapter<BuddyItem> buddiesAdapter;
	
	private ListView inviteButtonsList;

	private ListView buddiesList;
	
	private TextView inviteTitle;
	
	private InviteButtonsAdapter inviteAdapter;
	
	/**
	 * True while a load started here is pending; loadBuddies calls in that time are dropped, not
	 * queued.
	 */
	private boolean loading = false;
	
	/**
	 * One instance per fragment, shared by every row of its kind, so rebuilt rows keep the same
	 * listener.
	 */
	private final BuddyActionListener playListener = new PlayWithBuddyListener(this);

	private final BuddyActionListener acceptListener = new AcceptRequestListener(this);
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.np__fragment_tab_buddies, container, false);
		
		buddiesList = (ListView)view.findViewById(R.id.np__buddies_list);
		
		buddiesAdapter = new BuddyListAdapter<BuddyItem>(getActivity());

		buddiesList.setOnItemClickListener(new BuddyClickListener(this));
		
		swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.np__buddies_swiped_tab_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(R.color.np__palette_dark_blue,
				R.color.np__palette_dark_blue_transparent,
				R.color.np__transparent_background,
				R.color.np__transparent_background_light);
		
		// Inflated without a parent because it becomes a footer of the buddies list.
		LinearLayout inviteLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.np__layout_invite_friends, null);
		
		inviteTitle = (TextView)inviteLayout.findViewById(R.id.np__invite_friends_title);
		inviteTitle.setVisibility(View.VISIBLE);
		inviteTitle.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_buddies_invite_title_key)));
		
		inviteButtonsList = (ListView) inviteLayout.findViewById(R.id.np__invite_friends_buttons_list);
		
		inviteAdapter = new InviteButtonsAdapter(getActivity());
		inviteButtonsList.setAdapter(inviteAdapter);
		
		ViewGroup.LayoutParams params = inviteButtonsList.getLayoutParams();
		
		// The invite list sits inside another list, so its height is fixed to rows times (button
		// height plus divider): three buttons of 48px with 1px dividers give 147px.
		params.height = inviteButtonsList.getCount() *
						((int)getResources().getDimension(R.dimen.np__widget_button_height) +
							(int)getResources().getDimension(R.dimen.np__share_kit_list_divider_size));
		
		inviteButtonsList.setLayoutParams(params);

		// Added before setAdapter, which ListView required before API 19.
		buddiesList.addFooterView(inviteLayout);
		
		buddiesList.invalidate();

		buddiesList.setAdapter(buddiesAdapter);

        // Pull-to-refresh is enabled only while the list is scrolled to its top
        buddiesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list counts as being at the top, so refreshing stays possible with no
                // rows.
                int topRowVerticalPosition =
                        (buddiesList == null || buddiesList.getChildCount() == 0) ?
                                0 : buddiesList.getChildAt(0).getTop();
                swipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

		// The inflated view is passed to the base page fragment as its container, and what the
		// base returns becomes this fragment's view.
		return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
	}
	
	@Override
	public void onShown() {
		Analytics.logEvent("NPA_BUDDIES_DISPLAYED");
		loadBuddies(false, false);
	}

	@Override
	protected void onHidden() {
	}

	/**
	 * Listens to buddy list changes while the fragment is started.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
	/**
	 * refresh is passed straight to BuddyManager.refresh; isSilent skips the loading message for
	 * callers that already show a spinner.
	 */
	void loadBuddies(final boolean refresh, final boolean isSilent) {
		if (loading) {
			return;
		}
		
		loading = true;

		if (!isSilent) {
			showMessage(R.string.np__string_service_status_loading_label_key);
		}
		
		BuddyManager.getInstance().refresh(refresh, new BuddyManager.BooleanCallback() {

			@Override
			public void onResult(boolean success) {
				if (success)
				{
					BuddyList buddies = BuddyManager.getInstance().getBuddies();
					if (buddies != null) {
						List<BuddyItem> items = new ArrayList<>();
						if (buddies.infos != null) {
							for (BuddyInfo item : buddies.infos) {
								items.add(new FriendPlayItem(item, playListener));
							}
						}

						// Friends replace the whole list first, then requests are prepended: 2
						// requests and 5 friends give 7 rows, with the requests at positions 0 and
						// 1.
						buddiesAdapter.replaceItems(items);
						
						List<BuddyItem> requests = new ArrayList<>();
						if (buddies.incomingRequests != null) {
							for (BuddyRequest item : buddies.incomingRequests) {
								requests.add(new PendingRequestItem(item, acceptListener));
							}
						}
						
						buddiesAdapter.prependItems(requests);
						
					} else {
						// A successful call with no list empties the view; a failed call leaves
						// the old rows in place.
						buddiesAdapter.clear();
					}
				}

				// Runs on success and failure alike, so the spinner stops and the loading guard is
				// released after every result.
				swipeRefresh.setRefreshing(false);
				loading = false;

				if (!isSilent) {
					dismissProgress();
				}
			}
			
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onRefresh() {
		Analytics.logEvent("NPA_BUDDIES_PULL_TO_REFRESH");
		// Silent because the pull-to-refresh spinner already shows progress.
		loadBuddies(true, true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.np__menu_buddies_action_bar, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		if (item.getItemId() == R.id.np__buddies_action_bar_search_button) {
			Analytics.logEvent("NPA_BUDDIES_SEARCH_OPEN");
			SearchBuddiesDialog dialog = new SearchBuddiesDialog();
			dialog.show(getFragmentManager(),
					"NPDialogFragmentEditUserProfile");
			return true;
		}
		
		if (item.getItemId() == R.id.np__buddies_action_bar_invite_friends_button) {
			Analytics.logEvent("NPA_BUDDIES_INVITE_BUDDIES_PRESSED");	
			InviteFriendsDialog dialog = new InviteFriendsDialog();
			dialog.show(getFragmentManager(),
					"NPDialogFragmentInviteFriends");
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void configureMenu(Menu menu, boolean isShown) {
		// Search and invite items are shown or hidden together, following isShown.
		MenuItem menuItem = menu.findItem(R.id.np__buddies_action_bar_search_button);
		if (menuItem != null) {
			menuItem.setVisible(isShown);
		}
		
		menuItem = menu.findItem(R.id.np__buddies_action_bar_invite_friends_button);
		
		if (menuItem != null) {
			menuItem.setVisible(isShown);
		}

	}

	@Override
	protected boolean showsOptionsMenu() {
		return true;
	}

	@Override
	protected String getTitle() {
		return StringService.getInstance().getString(getResources().getString(R.string.np__string_service_tab_bar_title_buddies_key));
	}

	@Override
	protected int getIconResource() {
		return R.drawable.np__ic_action_bar_logo;
	}	
	
	/**
	 * Delivered by EventBus only between onStart and onStop; the reload is dropped if one is
	 * already running.
	 */
	public void onEvent(BuddiesChangedEvent event) {
		loadBuddies(false, false);
	}
	
}
