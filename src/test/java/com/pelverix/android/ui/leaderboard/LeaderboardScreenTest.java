/*
 * Sets up one tournament with id 7 and records scores in it for three players, plus one score in
 * tournament 8. It then shows the leaderboard page and checks the rows. The wait on the adapter
 * count covers the asynchronous fetch before the rows are built and read.
 */
package com.pelverix.android.ui.leaderboard;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelverix.android.R;
import com.pelverix.android.TestServices;
import com.pelverix.android.ui.SocialScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The leaderboard tab lists the stand-in's best scores of the game's tournament in order.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardScreenTest extends SocialScreens {

	@Test
	public void listsTheScoresInOrder() {
		final JsonObject tournament = new JsonObject();
		// The tournament is added and the profile refreshed before the scores are recorded and the
		// page is shown.
		tournament.addProperty("id", 7);
		server.state.tournaments.add(tournament);
		refreshProfile();
		server.state.recordScore(7, null, player("Bob", "US", "").id, 300);
		server.state.recordScore(7, null, player("Cleo", "FR", "").id, 500);
		server.state.recordScore(7, null, ann.id, 400);
		// This 900 is in tournament 8, so it is not listed; otherwise the list would have 4 rows
		// and Ann would lead.
		server.state.recordScore(8, null, ann.id, 900);

		final LeaderboardFragment leaderboard = showPage(LeaderboardFragment.class);
		final ListView list = (ListView) leaderboard.getView().findViewById(R.id.np__leaderboard_list);
		// The top players and the players around Ann are the same three, listed once.
		await("scores", new TestServices.Check() {
			@Override
			public boolean done() {
				return list.getAdapter().getCount() == 3;
			}
		});
		// Scores 500, 400, 300 sort descending to Cleo, Ann, Bob, at positions 1, 2, 3.
		final String[] names = {"Cleo", "Ann", "Bob"};
		final String[] scores = {"500", "400", "300"};
		for (int i = 0; i < 3; i++) {
			final View row = list.getAdapter().getView(i, null, list);
			assertEquals(String.valueOf(i + 1), text(row, R.id.np__leaderboard_item_position));
			assertEquals(names[i], text(row, R.id.np__leaderboard_item_name));
			assertEquals(scores[i], text(row, R.id.np__leaderboard_item_score));
		}
		// With rows present, the empty label is hidden.
		assertEquals(View.GONE, leaderboard.getView().findViewById(R.id.np__leaderboard_empty_label).getVisibility());
	}
}
