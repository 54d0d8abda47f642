package com.pelverix.android.ui.stream;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.gamestream.FeedStream;
import com.pelverix.android.ui.base.BaseDialogFragment;
import com.pelverix.android.ui.dialogs.SignUpLauncher;
import com.pelverix.android.ui.dialogs2.TournamentLauncher;

import java.util.ArrayList;

/**
 * An abstract for a stream fragment (either the game stream or user profile stream).
 *
 */
public abstract class BaseStreamFragment extends BaseDialogFragment implements AbsListView.OnScrollListener {

	/**
	 * Shared listview for stream.
	 */
	protected ListView listView;

	/**
	 * Shared adapter for stream.
	 */
	protected StreamAdapter adapter;

	/**
	 * True if we reached the end of the stream (so no more loading should happen).
	 */
	private boolean hasReachedEnd = false;

	/**
	 * The progress bar shown in the bottom stripe when loading more in the
	 * stream.
	 */
	private ProgressBar loadMoreProgressBar;

	/**
	 * Scroll state for preventing more loading when scrolling is still active
	 * (prevents flickering).
	 */
	private int scrollState;

	/**
	 * Shows a dialog for a particular user id.
	 * 
	 * @param userId
	 */
	protected abstract void onUserClicked(String userId);

	/**
	 * 
	 * @return The source of the main feed to show.
	 */
	protected abstract FeedStream createStreamSource();

	/**
	 * 
	 * @return The view to insert as the first post in the feed.
	 */
	protected abstract View createHeaderView();

	// -------------------------------------------------------------------------
	// Life cycle
	// -------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Subclasses pass their inflated layout in as the container, so that layout must hold a
		// list with this id.
		listView = (ListView) container.findViewById(R.id.np__game_stream_list);
		listView.setOnScrollListener(this);

		//
		// Create and initialize the stream source
		//
		FeedStream streamSource = createStreamSource();
		// Callbacks are forwarded to the fragment. A logged-out buddy challenge asks for sign-up
		// first and launches the challenge only after sign-up completes.
		adapter = new StreamAdapter(getActivity(), streamSource, new StreamAdapter.Listener() {

			@Override
			public void onUserClicked(String userId) {
				BaseStreamFragment.this.onUserClicked(userId);
			}

			@Override
			public void onChallengeBuddy(final String userId) {
				if (AccountManager.getInstance().isLoggedIn()) {
					final ArrayList<String> ids = new ArrayList<String>();
					ids.add(userId);
					TournamentLauncher.launchBuddies(getActivity(), getChildFragmentManager(), ids);
				} else {
					SignUpLauncher.showSignUp(SignUpLauncher.ActionType.CHALLENGE_BUDDY, getChildFragmentManager(), new SignUpLauncher.SignUpCallback() {
						
						@Override
						public void onCompleted() {
							final ArrayList<String> ids = new ArrayList<String>();
							ids.add(userId);
							TournamentLauncher.launchBuddies(getActivity(), getChildFragmentManager(), ids);
						}
					});
				}
			}

			@Override
			public void onLikeRequested(SignUpLauncher.SignUpCallback callback) {
				SignUpLauncher.showSignUp(SignUpLauncher.ActionType.LIKE, getChildFragmentManager(), callback);
			}

			@Override
			public void onImageClicked(String imageUrl) {
				final FullSizeImageDialog dialog = new FullSizeImageDialog();
				dialog.setImageUrl(imageUrl);
				openDialog(dialog, "NPDialogFragmentFullSizeImage");
			}
		});

		// Add loading indicator.
		final RelativeLayout footer = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.np__widget_game_stream_load_more_footer, null);
		// The footer spinner is shown while more posts load and hidden when the fetch reports back
		// or fails.
		loadMoreProgressBar = (ProgressBar) footer.findViewById(R.id.np__game_stream_load_more_progress_bar);
		listView.addFooterView(footer);

		// Header, added before the adapter as platforms before 4.4 require
		listView.addHeaderView(createHeaderView());

		listView.setAdapter(adapter);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		// Data is refreshed on every start, not only on creation, so returning to the fragment
		// reloads the stream.
		super.onStart();

		// Populate data
		adapter.refresh(null);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Rows are redrawn once scrolling stops. The state is also recorded because onScroll
		// refuses to load more while the list is idle.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			view.invalidateViews();
		}
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Once a fetch has returned zero posts, this fragment instance never attempts another
		// load.
		if (hasReachedEnd) {
			return;
		}

		// total items fill up the screen, so no scrolling, so no more loading.
		if (visibleItemCount == totalItemCount) {
			// When every item fits on screen there is nothing to scroll, so the spinner is hidden
			// and nothing loads.
			if (loadMoreProgressBar != null) {
				loadMoreProgressBar.setVisibility(View.GONE);
			}
			return;
		}

		// should load
		final boolean loadMore = firstVisibleItem + visibleItemCount >= adapter.getCount() && scrollState != SCROLL_STATE_IDLE;

		// Loading starts when the visible range reaches the adapter's count. For example, first
		// visible 8 plus 5 visible gives 13, which is at least 12 posts. Header and footer count
		// in the visible range, so loading triggers near the bottom, and only while the list is
		// still moving.
		if (loadMore) {
			Analytics.logEvent("NPA_STREAM_LOADING_MORE");
			// show loading
			if (loadMoreProgressBar != null) {
				loadMoreProgressBar.setVisibility(View.VISIBLE);
			}

			// Load more!
			adapter.loadMore(new FeedStream.FetchCallback() {
				
				@Override
				public void onError(Throwable e) {
					if (loadMoreProgressBar != null) {
						loadMoreProgressBar.setVisibility(View.GONE);
					}
				}
				
				@Override
				public void onCount(int count) {
					if (loadMoreProgressBar != null) {
						loadMoreProgressBar.setVisibility(View.GONE);
					}
					// Zero new posts marks the end. An error only hides the spinner, so a later
					// scroll tries again.
					if (count == 0) { //done
						hasReachedEnd = true;
					}
				}
			});
		}
	}
}
