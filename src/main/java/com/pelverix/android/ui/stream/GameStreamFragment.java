/*
 * Runs the main game stream screen, with a tappable profile header above the posts, a quick-play
 * footer that slides as the list scrolls, pull-to-refresh and a "new stories" prompt. Between
 * onStart and onStop the fragment is registered on the default EventBus, so profile changes
 * rewrite the header. During the same period a repeating timer asks the shared GeneralStream for
 * newer posts. When a check reports some, the list selection is shifted by that count so the
 * visible rows stay put, and the prompt appears; tapping the prompt scrolls to the top.
 */
package com.pelverix.android.ui.stream;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.events.ProfileChangedEvent;
import com.pelverix.android.gamestream.FeedStream;
import com.pelverix.android.gamestream.FetchTrigger;
import com.pelverix.android.gamestream.GeneralStream;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.open.ui.NPCircularProgressDrawable;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.dialogs.SignUpLauncher;
import com.pelverix.android.ui.dialogs2.TournamentLauncher;
import com.pelverix.android.ui.profile.ProfileDialogHelper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Gamestream fragment
 *
 */
public final class GameStreamFragment extends PagedStreamFragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * The interval in which we check if there's a new post to show ("new stories available").
	 */
	private long refreshIntervalSeconds = 40;

	/**
	 * The timer responsible for managing the updating of the top item.
	 */
	private Timer updateTimer;

	private NPButton quickPlayButton;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * This view is package-private; the update timer shows it when newer posts arrive, and it is
	 * hidden when tapped or when the list reaches its first item.
	 */
	TextView newStoriesButton;

	//User profile header
	private View profileHeader;
	private TextView profileNameView;
	NPCircularImageView profileImage;
	ProgressBar profileProgressBar;

	/**
	 * onScroll only ever sets this footer's translationY to zero or to a value strictly between
	 * zero and the footer's height.
	 */
	private View quickPlayFooter;

	/**
	 * Scroll top used for deciding where the listview scrolls.
	 */
	private int lastScrollTop;

	@SuppressLint("InflateParams")
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// profileHeader is inflated with no parent because it reaches the list only through
		// createHeaderView, so it has to be assigned here.
		final View layout = inflater.inflate(R.layout.np__fragment_tab_gamestream, container, false);

		//
		// Create the header
		//
		profileHeader = inflater.inflate(R.layout.np__layout_game_stream_user_profile_header, null, false);
		profileHeader.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_STREAM_TAPPED_PROFILE");
				ProfileDialogHelper.showProfile(getChildFragmentManager());
			}
		});

		profileImage = (NPCircularImageView) profileHeader.findViewById(R.id.np__game_stream_profile_player_image_view);
		profileProgressBar = (ProgressBar) profileHeader.findViewById(R.id.np__game_stream_profile_player_image_progress_bar);

		// Logged-in users see their own picture and name from the cached profile; everyone else
		// gets a placeholder picture and a localized default name.
		if (AccountManager.getInstance().isLoggedIn()) {
			final NPUserProfile profile = UserProfileManager.getInstance().getUserProfile();
			final String imageUrl = profile.userDetails.imageUrl;
			loadProfileImage(imageUrl);
		} else {
			final Drawable placeholder = getResources().getDrawable(R.drawable.np__ic_add_player_profile_picture);
			profileImage.setImageDrawable(placeholder);
		}

		profileNameView = (TextView) profileHeader.findViewById(R.id.np__game_stream_profile_player_name);

		if (AccountManager.getInstance().isLoggedIn()) {
			final NPUserProfile profile = UserProfileManager.getInstance().getUserProfile();
			profileNameView.setText(profile.userDetails.name);
		} else {
			// The resource string is only a key, and StringService maps it to the text that is
			// shown; the quick-play and new-stories labels work the same way.
			profileNameView.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_stream_default_user_name_key)));
		}

		//
		// Create the footer
		//
		quickPlayFooter = layout.findViewById(R.id.np__game_stream_quick_play_footer_layout);
		quickPlayButton = (NPButton) layout.findViewById(R.id.np__quick_play_button);
		quickPlayButton.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_stream_play_random_button_key)));
		quickPlayButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_STREAM_TAPPED_START_GAME");
				TournamentLauncher.launchRandom(getActivity(), getChildFragmentManager());
			}
		});

		//
		// Create the swipe refresh
		//
		swipeRefresh = (SwipeRefreshLayout) layout.findViewById(R.id.np__gamestream_pull_to_refresh_container);
		// Pull-to-refresh calls onRefresh, and onScroll enables it only while the first visible
		// row's top is not above the list.
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(
				R.color.np__palette_dark_blue, R.color.np__palette_dark_blue_transparent,
				R.color.np__transparent_background, R.color.np__transparent_background_light);

		//
		// Create the refresh text
		//
		newStoriesButton = (TextView) layout.findViewById(R.id.np__game_stream_new_stories_available);
		newStoriesButton.setText(StringService.getInstance().getString(getResources().getString(R.string.np__string_service_stream_new_stories_button_key)));
		newStoriesButton.setOnClickListener(new OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_STREAM_NEW_STORIES_PRESSED");
				// The prompt is hidden at once, while the scroll is posted to run later on the UI
				// thread's message queue.
				newStoriesButton.setVisibility(View.GONE);
				
				listView.post(new Runnable() {
					
					@Override
					public void run() {
						// On API 11 and later, the scroll to row 0 uses a one-millisecond
						// duration, so it lands almost immediately.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							// Smooth only on API >= 11							
							listView.smoothScrollToPositionFromTop(0, 0, 1);
						} else {
							// Non smooth
							listView.smoothScrollToPosition(0);
						}
					}
				});
				
			}
		});
		
		return super.onCreateView(inflater, (ViewGroup) layout, savedInstanceState);
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Because registration happens here and unregistration in onStop, onEvent receives
		// ProfileChangedEvent only while the fragment is started.
		de.greenrobot.event.EventBus.getDefault().register(this);
		// Each start creates a fresh timer, and its first check waits one full interval.
		startUpdateTimer();

	}

	@Override
	public final void onStop() {
		stopUpdateTimer();
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public final void onDestroy() {
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Starts the timer for checking if more posts are available above.
	 */
	private void startUpdateTimer() {

		// Cancelling any running timer first keeps this method from leaving two timers alive,
		// since it is also called from inside the timer's own callback.
		stopUpdateTimer();

		NPLog.d("Starting stream update timer");

		// java.util.Timer runs its task on this named background thread, not on the UI thread.
		updateTimer = new Timer("stream-newstories-timer");
		// The interval is used as both the initial delay and the period; 40 seconds becomes 40000
		// ms, so checks run at 40000, 80000, 120000 ms and so on.
		updateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Only call update if the adapter is still alive. If not, it
				// means the function was explicitly stopped or the fragment is
				// gone so we need to cancel the timer.
				if (adapter == null || !AccountManager.getInstance().hasCredentials()) {
					// Polling also ends once the account has no credentials, and it stays off
					// until the next onStart.
					stopUpdateTimer();
					return;
				}

				// This polls the same GeneralStream instance that createStreamSource returns; the
				// count in the callback is used as the number of rows that were inserted above.
				GeneralStream.getInstance().fetchFuture(FetchTrigger.AUTOMATIC, new FeedStream.FetchCallback() {
					
					@Override
					public void onError(Throwable e) {
						NPLog.e("Periodic stream update failed: " + e);
						stopUpdateTimer();
					}
					
					@Override
					public void onCount(int count) {
						if (count > 0) {
							// Is not null, it means the adapter is alive
							if (adapter != null) {
								// Keeps the visible rows in place: with the first visible position
								// at 3, 5 new posts and a first-child top of -20 px, the list
								// selects position 8 at offset -20.
								final int newPos = listView.getFirstVisiblePosition() + count;
								final View firstChild = listView.getChildAt(0);
								final int offset = firstChild == null ? 0 : firstChild.getTop();
								listView.setSelectionFromTop(newPos, offset);
								Analytics.logEvent("NPA_STREAM_NEW_STORIES_DISPLAYED");
								newStoriesButton.setVisibility(View.VISIBLE);
							}
						}
						// The stream's interval is compared after every successful check. A positive
						// new interval restarts a running timer, so the next check waits a full new
						// interval; a timer stopped meanwhile stays stopped until the next onStart.
						final int refreshInterval = GeneralStream.getInstance().getRefreshInterval();
						// For example, if the stream reports 60 while the field holds 40, the
						// field becomes 60 and a running timer restarts with checks every 60000
						// ms. A zero or negative value keeps the current interval.
						if (refreshInterval > 0 && refreshIntervalSeconds != refreshInterval) {
							//refresh interval has changed, need to restart timer
							refreshIntervalSeconds = refreshInterval;
							if (updateTimer != null) {
								startUpdateTimer();
							}
						}
					}
				});
			}
		}, TimeUnit.SECONDS.toMillis(refreshIntervalSeconds), TimeUnit.SECONDS.toMillis(refreshIntervalSeconds));
	}

	/**
	 * Stops the timer for checking if more posts are available above.
	 */
	private void stopUpdateTimer() {

		NPLog.d("Stopping stream update timer");

		// Nulling the field after cancel is what marks the timer as stopped for the null checks in
		// the timer callback.
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}

	protected final void onStreamShown() {
		Analytics.logEvent("NPA_STREAM_DISPLAYED");
		super.onStreamShown();
	}

	@Override
	protected final void onStreamHidden() {
	}

	@Override
	protected final FeedStream createStreamSource() {
		return GeneralStream.getInstance();
	}

	@SuppressLint("NewApi")
	@Override
	public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
		// The superclass handles the scroll first; the code after it only adjusts pull-to-refresh,
		// the footer and the prompt.
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

		// Check if pulldown enabled
		if (swipeRefresh != null) {
			// With no children the top counts as 0, so pull-to-refresh stays enabled.
			int topRowVerticalPosition = (view == null || view.getChildCount() == 0) ? 0 : view.getChildAt(0).getTop();
			swipeRefresh.setEnabled((topRowVerticalPosition >= 0));
		}

		// The footer slides only after the list has scrolled past its first item; otherwise it is
		// reset to translation zero.
		if (listView.getChildCount() > 0 && firstVisibleItem > 0) {
			final int scrollTop = listView.getChildAt(0).getTop();
			// deltaY is how far the first child's top moved since the last call. If content moves
			// up 10 px, deltaY is -10; a footer at translation 30 with height 120 then goes to 40,
			// which is inside the range and is applied, pushing it down.
			final int deltaY = scrollTop - lastScrollTop;
			//If its more than 100 its probably a discrete scroll, otherwise continuous
			if (Math.abs(deltaY) < 100 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				//Translate the footer up/down
				final int newTransY = (int) (quickPlayFooter.getTranslationY()) - deltaY;
				//Only move the footer while the new translation stays within its height
				if (newTransY > 0 && newTransY < quickPlayFooter.getHeight()) {
					// Any running footer animation is cancelled before the position is set by
					// hand.
					quickPlayFooter.animate().cancel();
					quickPlayFooter.setTranslationY(newTransY);
				}
			}

			lastScrollTop = scrollTop;
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			quickPlayFooter.setTranslationY(0);
		}

		if (firstVisibleItem == 0) {
			newStoriesButton.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onRefresh() {
		refreshStream();
	}

	@Override
	protected final View createHeaderView() {
		return profileHeader;
	}

	@Override
	protected final void hideRefreshIndicator() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.np__menu_gamestream_action_bar, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.np__gamestream_action_bar_post_button) {
			Analytics.logEvent("NPA_STREAM_POST_PRESSED");
			// Logged-in users get the post dialog directly. Everyone else goes through sign-up
			// first, and the dialog opens in its completion callback.
			if (AccountManager.getInstance().isLoggedIn()) {
				final GameStreamPostDialog dialog = new GameStreamPostDialog();
				dialog.show(getFragmentManager(), "NPFragmentGamestreamPostDialog");
			} else {
				SignUpLauncher.showSignUp(SignUpLauncher.ActionType.POST, getChildFragmentManager(), new SignUpLauncher.SignUpCallback() {
					@Override
					public void onCompleted() {
						final GameStreamPostDialog dialog = new GameStreamPostDialog();
						dialog.show(getFragmentManager(), "NPFragmentGamestreamPostDialog");
					}
				});
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected final void setPostActionVisible(Menu menu, boolean isVisible) {
		final MenuItem postMenuItem = menu.findItem(R.id.np__gamestream_action_bar_post_button);
		// findItem returns null when the menu holds no post item.
		if (postMenuItem != null) {
			postMenuItem.setVisible(isVisible);
		}
	}

	@Override
	protected final boolean hasActionBarItems() {
		return true;
	}

	private void loadProfileImage(final String imageUrl) {

		final NPCircularProgressDrawable progressDrawable = new NPCircularProgressDrawable.Builder(getActivity()).build();
		// The drawable is sized to the image view's current width and height, and it spins until a
		// load callback stops it.
		progressDrawable.setBounds(0, 0, profileImage.getWidth(), profileImage.getHeight());
		profileProgressBar.setIndeterminateDrawable(progressDrawable);
		profileProgressBar.setVisibility(View.VISIBLE);
		progressDrawable.start();

		ImageLoader.getInstance().load(imageUrl, profileImage, 0, 0, false, new ImageLoader.LoadCallback() {
			
			@Override
			public void onLoaded(boolean isSuccessful) {
				// if loading failed, load again with the default profile image
				// as fallback
				if (!isSuccessful) {
					// On failure the same URL is requested again with the default profile drawable
					// as fallback, and the spinner is hidden only once this second attempt reports
					// back.
					ImageLoader.getInstance().load(imageUrl, profileImage, 0, R.drawable.np__ic_default_player_profile, false,
							new ImageLoader.LoadCallback() {

						@Override
						public void onLoaded(boolean success) {
							progressDrawable.stop();
							profileProgressBar.setVisibility(View.INVISIBLE);
						}
					});
				} else {
					progressDrawable.stop();
					profileProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	// -------------------------------------------------------------------------
	// Event Handlers
	// -------------------------

	public final void onEvent(final ProfileChangedEvent event) {
		// This runs from EventBus while the fragment is registered. Null details change nothing,
		// and each null field leaves its view as it is.
		final NPUserProfile.UserDetails details = UserProfileManager.getInstance().getUserProfile().userDetails;
		if (details == null) {
			return;
		}

		if (details.name != null) {
			profileNameView.setText(details.name);
		}

		if (details.imageUrl != null) {
			loadProfileImage(details.imageUrl);
		}
	}

}
