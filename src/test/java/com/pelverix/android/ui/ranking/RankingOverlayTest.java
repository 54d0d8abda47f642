/*
 * Plays a race through TournamentUi and follows the solo rank overlay that the SDK adds to the
 * window manager. The overlay is found by scanning Robolectric's shadow window manager for an
 * NPRanksView. Rank changes arrive asynchronously, so the overlay test polls through
 * TestServices.await and stops the TournamentUi in a finally block. The list test drives an
 * NPRanksListVerticalView directly: showRanks first, then updateRanks. It ends by idling the main
 * looper so that posted view work runs.
 */
package com.pelverix.android.ui.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelverix.android.NextpeerSettings;
import com.pelverix.android.R;
import com.pelverix.android.TestServices;
import com.pelverix.android.TournamentUi;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.tournament.TournamentService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The in-game ranking overlay over a game against the stand-in, and the rank list's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RankingOverlayTest {

	/**
	 * Returns the first NPRanksView among the views now added to the window manager, or null when
	 * none is attached; callers read null as the overlay being hidden.
	 */
	private static NPRanksView overlay() {
		final WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (view instanceof NPRanksView) {
				return (NPRanksView) view;
			}
		}
		return null;
	}

	/**
	 * Reads the solo-style rank field under root as a string, so it can be compared with the
	 * expected rank label.
	 */
	private static String rank(View root) {
		return ((TextView) root.findViewById(R.id.np__rank_solo_player_rank)).getText().toString();
	}

	/**
	 * Looks the overlay up again on each poll, because the view can be added or removed between
	 * checks.
	 */
	private static void awaitRank(final String rank) {
		TestServices.await("rank " + rank, new TestServices.Check() {
			@Override
			public boolean done() {
				return overlay() != null && rank(overlay()).equals(rank);
			}
		});
	}

	@Test
	public void theOverlayShowsTheLocalRankOverTheGameAndFollowsTheScore() throws Exception {
		final NextpeerSettings settings = new NextpeerSettings();
		// The SOLO style is what gives the overlay the np__rank_solo_* fields that rank() and the
		// total check read.
		settings.inGameNotificationStyle = NextpeerSettings.NextpeerRankingDisplayStyle.SOLO;
		final TournamentUi ui = new TournamentUi(settings);
		try {
			TournamentUi.playRace();
			// The bot scores from the start, the player has not reported yet.
			awaitRank("2");
			// The total counts both racers, the local player and the bot.
			assertEquals("2", ((TextView) overlay().findViewById(R.id.np__rank_solo_total)).getText().toString());
			// A score this large puts the local player ahead of the bot, which the next wait sees
			// as rank 1.
			TournamentService.getInstance().reportScore(100000);
			awaitRank("1");
			// Reporting a finish takes the overlay off the window manager, and overlay() then
			// returns null.
			TournamentService.getInstance().reportFinish(com.pelverix.android.tournament2.PlayerState.Finished);
			TestServices.await("the overlay hidden", new TestServices.Check() {
				@Override
				public boolean done() {
					return overlay() == null;
				}
			});
		} finally {
			ui.stop();
		}
	}

	/**
	 * Tiles are the list's direct children, indexed from the top.
	 */
	private static NPRankTileView tile(NPRanksListView list, int index) {
		return (NPRankTileView) list.getChildAt(index);
	}

	@Test
	public void theRankListRebuildsItsTilesWhenTheWindowGrowsAndSwapsThePlayersTile() {
		ImageLoader.initialize(RuntimeEnvironment.getApplication());
		final NPRanksListView list = new NPRanksListVerticalView(RuntimeEnvironment.getApplication());
		// Two entries of empty strings give two tiles; the fourth argument, 1, is the index whose
		// tile the test expects to be highlighted.
		list.showRanks(0, 2, Arrays.asList("", ""), 1, 2);
		assertEquals(2, list.getChildCount());
		assertTrue(tile(list, 1).highlighted);

		// A third player joins behind the player.
		list.updateRanks(0, 3, Arrays.asList("", "", ""), 1);
		assertEquals(3, list.getChildCount());
		assertTrue(tile(list, 1).highlighted);

		// The player overtakes the leader: the player's tile moves to the top with rank 1.
		list.updateRanks(0, 3, Collections.nCopies(3, ""), 0);
		assertTrue(tile(list, 0).highlighted);
		// getRank is zero-based while the tile's text is one-based: rank 0 displays as "1", as the
		// last assertion checks.
		assertEquals(0, tile(list, 0).getRank());
		assertFalse(tile(list, 1).highlighted);
		assertEquals(1, tile(list, 1).getRank());
		assertEquals("1", ((TextView) tile(list, 0).findViewById(R.id.np__rank_tile_rank)).getText().toString());
		// Runs what the list posted to the main looper so that no view work is left pending after
		// the test.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
