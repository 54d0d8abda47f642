/*
 * Fills the leaderboard tab each time the tab host shows it, using all-time entries of the first
 * tournament of the profile's game. The first fetch gets the top players. If the user is signed in
 * and the settings ask for players around them, a second fetch follows, and its entries whose
 * position is not already among the top are appended. showEntries hands the result to the adapter
 * and shows the empty label when nothing came back. With no game details or no tournaments, the
 * list is cleared and no fetch is made.
 */
package com.pelverix.android.ui.leaderboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.leaderboard.LeaderboardItem;
import com.pelverix.android.leaderboard.LeaderboardManager;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.base.BasePageFragment;
import com.pelverix.android.ui.elements.BaseArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Leaderboard tab. When shown it fetches the all-time best scores of the game's first tournament:
 * the top players and, for a signed-in player, the players around them, as many of each as the
 * profile's leaderboard settings say. Each row shows position, picture, name and score.
 */
public final class LeaderboardFragment extends BasePageFragment {

	private ListView list;

	private TextView emptyLabel;

	/**
	 * This stays null until onCreateView runs, and showEntries relies on that.
	 */
	private LeaderboardAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.np__fragment_tab_leaderboard, container, false);
		list = (ListView) view.findViewById(R.id.np__leaderboard_list);
		emptyLabel = (TextView) view.findViewById(R.id.np__leaderboard_empty_label);
		emptyLabel.setText(getKeyString(R.string.np__string_service_leaderboard_empty_label_key));
		adapter = new LeaderboardAdapter(getActivity());
		list.setAdapter(adapter);
		return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
	}

	@Override
	public void onShown() {
		Analytics.logEvent("NPA_LEADERBOARD_DISPLAYED");
		// Nothing is cached, so each showing of the tab fetches again.
		loadLeaderboard();
	}

	@Override
	protected void onHidden() {
	}

	@Override
	protected String getTitle() {
		return getKeyString(R.string.np__string_service_tab_bar_title_leaderboard_key);
	}

	@Override
	protected int getIconResource() {
		return R.drawable.np__ic_action_bar_logo;
	}

	private void loadLeaderboard() {
		final NPUserProfile profile = UserProfileManager.getInstance().getUserProfile();
		// When game details or tournaments are missing, the tab shows the empty label and makes no
		// request.
		if (profile.gameDetails == null || profile.gameDetails.tournaments == null || profile.gameDetails.tournaments.isEmpty()) {
			showEntries(new ArrayList<LeaderboardItem>());
			return;
		}

		// Only the first tournament of the list is shown.
		final int tournamentId = profile.gameDetails.tournaments.get(0).getId();
		final NPUserProfile.LeaderboardSettings settings = profile.screenSettings.leaderboard;
		final LeaderboardManager manager = LeaderboardManager.getInstance();
		manager.fetchLeaderboard(tournamentId, LeaderboardManager.Period.ALL_TIME, LeaderboardManager.Range.TOP, settings.maxTopPlayers,
				new LeaderboardManager.Callback() {

			@Override
			public void onLoaded(final List<LeaderboardItem> top) {
				// A signed-out user, or a surrounding count of zero or less, gets the top list
				// alone.
				if (!AccountManager.isLoggedIn() || settings.maxSurroundingPlayers <= 0) {
					showEntries(top);
					return;
				}

				manager.fetchLeaderboard(tournamentId, LeaderboardManager.Period.ALL_TIME, LeaderboardManager.Range.AROUND_USER,
						settings.maxSurroundingPlayers, new LeaderboardManager.Callback() {

					@Override
					public void onLoaded(List<LeaderboardItem> around) {
						// Players around the user who are among the top already are listed once.
						final List<LeaderboardItem> entries = new ArrayList<LeaderboardItem>(top);
						// Example: if top holds positions 1 to 10 and around holds 9 to 13,
						// positions 9 and 10 are skipped and 11 to 13 are appended.
						for (LeaderboardItem item : around) {
							boolean listed = false;
							for (LeaderboardItem topItem : top) {
								// The |= keeps listed true once any top entry has the same
								// position; entries are matched by position alone.
								listed |= topItem.getPosition() == item.getPosition();
							}
							if (!listed) {
								entries.add(item);
							}
						}
						showEntries(entries);
					}
				});
			}
		});
	}

	void showEntries(List<LeaderboardItem> entries) {
		// A result that arrives before the view exists is dropped.
		if (adapter == null) {
			return;
		}
		// The entries are copied into a List<Object>, the element type the adapter's setItems
		// takes.
		adapter.setItems(new ArrayList<Object>(entries));
		// Only the label changes; the list stays visible even when it is empty.
		emptyLabel.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private String getKeyString(int keyResId) {
		return StringService.getInstance().getString(getResources().getString(keyResId));
	}

	/**
	 * The leaderboard rows, kept in position order.
	 */
	private static final class LeaderboardAdapter extends BaseArrayAdapter {

		LeaderboardAdapter(Context context) {
			super(context);
		}

		@Override
		protected int compare(Object lhs, Object rhs) {
			// The result is negative when lhs has the lower position, so lower positions sort
			// first: positions 3 and 7 give -4.
			return ((LeaderboardItem) lhs).getPosition() - ((LeaderboardItem) rhs).getPosition();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and each of its views is set again below.
			final View row = convertView != null ? convertView : inflater.inflate(R.layout.np__layout_leaderboard_item, parent, false);
			final LeaderboardItem item = (LeaderboardItem) getItem(position);
			((TextView) row.findViewById(R.id.np__leaderboard_item_position)).setText(String.valueOf(item.getPosition()));
			((TextView) row.findViewById(R.id.np__leaderboard_item_name)).setText(item.getUserName());
			((TextView) row.findViewById(R.id.np__leaderboard_item_score)).setText(String.valueOf(Math.round(item.getScore())));
			// Rows with no picture, or a failed load, show the default player drawable.
			ImageLoader.getInstance().load(item.getImageUrl(), (NPCircularImageView) row.findViewById(R.id.np__leaderboard_item_picture),
					R.drawable.np__ic_default_player_profile, false);
			return row;
		}
	}
}
