/*
 * Shows the tournament pages inside the TournamentUi activity against the server in ui.server.
 * setUp builds a fresh TournamentUi; tearDown stops it and clears the lock-time property that one
 * test sets. showPage wires a PageCallback that records each page a shown page pushes into pushed,
 * so a test takes the next page from pushed and shows it in turn. Matches are created and fetched
 * through MatchManager with callbacks whose results go into AtomicReferences, and the helpers wait
 * by polling through TestServices.await. Scores are put on the server directly with recordScore,
 * so the list and results rows have known content.
 */
package com.pelverix.android.ui.tournaments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.android.NextpeerSettings;
import com.pelverix.android.R;
import com.pelverix.android.TestServices;
import com.pelverix.android.TournamentUi;
import com.pelverix.android.challenges.ChallengeCreatedResult;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.challenges.MatchListResponse;
import com.pelverix.android.challenges.MatchManager;
import com.pelverix.android.events.CancelLoadingEvent;
import com.pelverix.android.tournament.ChallengeRequest;
import com.pelverix.android.tournament.TournamentService;
import com.pelverix.android.ui.base.BaseContentFragment;
import com.pelverix.android.ui.dialogs2.GameModeDialog;
import com.pelverix.android.ui.dialogs2.TournamentLauncher;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.State;

/**
 * The tournament screens in the dashboard activity against the stand-in: the game-mode chooser
 * and challenge creation, the loading screen, the challenges tab and the results pages.
 */
@RunWith(RobolectricTestRunner.class)
public class TournamentScreensTest {

	/**
	 * ui is rebuilt for each test; fm is its activity's support fragment manager, where dialogs
	 * and pages are looked up by tag.
	 */
	private TournamentUi ui;
	private FragmentManager fm;
	/** The pages the shown page asked the tab to push, as the tab controller receives them. */
	private final List<BaseContentFragment> pushed = new ArrayList<BaseContentFragment>();

	@Before
	public void setUp() throws Exception {
		ui = new TournamentUi(new NextpeerSettings());
		fm = ui.activity.getSupportFragmentManager();
	}

	@After
	public void tearDown() {
		// Cleared so that the shorter lock time set by one test does not carry over into the next.
		System.clearProperty("standin.tabler.lockMs");
		ui.stop();
	}

	/**
	 * Runs the tasks queued on the main looper without advancing its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(String what, TestServices.Check check) {
		TestServices.await(what, check);
	}

	/**
	 * Waits until a fragment with this tag exists and has created its view, then returns it cast
	 * to the caller's type; a wrong type fails with a ClassCastException at the caller.
	 */
	private <T extends Fragment> T shown(final String tag) {
		await(tag, new TestServices.Check() {
			@Override
			public boolean done() {
				Fragment fragment = fm.findFragmentByTag(tag);
				return fragment != null && fragment.getView() != null;
			}
		});
		@SuppressWarnings("unchecked")
		T fragment = (T) fm.findFragmentByTag(tag);
		return fragment;
	}

	/** Taps the chooser's button of the named tournament once the buttons are laid out. */
	private void choose(final String name) {
		final GameModeDialog chooser = shown("NPDialogFragmentGameMode");
		final ViewGroup grid = (ViewGroup) chooser.getView().findViewById(R.id.np__game_mode_grid);
		final AtomicReference<View> button = new AtomicReference<View>();
		// Searches the grid on every poll because the buttons are added after the chooser's view
		// exists; with duplicate names the last match wins.
		await("mode buttons", new TestServices.Check() {
			@Override
			public boolean done() {
				for (int i = 0; i < grid.getChildCount(); i++) {
					if (((TextView) grid.getChildAt(i)).getText().toString().equals(name)) {
						button.set(grid.getChildAt(i));
					}
				}
				return button.get() != null;
			}
		});
		button.get().performClick();
		// Idles so that the click's posted effects, such as showing the loading screen, have run.
		idle();
	}

	/**
	 * Fetches the match list and waits for the callback; onError does nothing, so a failed fetch
	 * leaves the wait polling.
	 */
	private static List<ChallengeMatch> fetchMatches() {
		final AtomicReference<MatchListResponse> result = new AtomicReference<MatchListResponse>();
		MatchManager.getInstance().fetchMatches(true, new MatchManager.MatchCallback<MatchListResponse>() {
			@Override
			public void onResult(MatchListResponse response) {
				result.set(response);
			}

			@Override
			public void onError() {
			}
		});
		await("matches", new TestServices.Check() {
			@Override
			public boolean done() {
				return result.get() != null;
			}
		});
		return result.get().getMatches();
	}

	/** Puts the page into the activity as the tab does and tells it that it is shown. */
	private void showPage(BaseContentFragment page) {
		// Pages pushed by the shown page are only recorded, not shown, so a test shows them itself
		// with another showPage call.
		page.setCallback(new BaseContentFragment.PageCallback() {
			@Override
			public void onPageSelected(BaseContentFragment next) {
				pushed.add(next);
			}
		});
		// commitNow attaches the page synchronously, so its view exists before onPageShown is
		// called.
		fm.beginTransaction().replace(android.R.id.content, page).commitNow();
		page.onPageShown();
		idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void aChosenModeCreatesABuddiesChallengeThatTheLoadingScreenJoins() {
		final State.User bob = ui.user("Bob");
		// A buddies launch with Bob as the only invitee, after which Duel is chosen in the mode
		// chooser.
		TournamentLauncher.launchBuddies(ui.activity, fm, new ArrayList<String>(Arrays.asList(bob.id)));
		choose("Duel");
		final TournamentLoadingFragment loading = shown("NPDialogFragmentTournamentLoading");
		// Choosing a mode closes the chooser.
		assertNull(fm.findFragmentByTag("NPDialogFragmentGameMode"));

		final ChallengeMatch match = fetchMatches().get(0);
		// The Duel choice creates a match in tournament 8 with two entries.
		assertEquals(8, match.getTournamentId());
		assertEquals(2, match.getEntries().size());
		final ChallengeRequest request = TournamentService.getInstance().getConnectParams();
		// The service connects with the created match's id and in Buddies mode.
		assertEquals(match.getMatchId(), request.matchId);
		assertEquals(ChallengeRequest.ChallengeMode.Buddies, request.mode);
		await("the match room", new TestServices.Check() {
			@Override
			public boolean done() {
				return TournamentService.getInstance().isInRoom();
			}
		});

		// Leaving the dashboard posts this: the loading screen closes and leaves the room.
		EventBus.getDefault().post(new CancelLoadingEvent());
		idle();
		assertFalse(loading.isAdded());
		assertFalse(TournamentService.getInstance().isInSession());
	}

	@Test
	public void theLoadingScreenShowsJoiningPlayersTheLockCountdownAndClosesAtGameStart() {
		// Shortens the lock time to 2500 ms through a system property, which tearDown clears.
		System.setProperty("standin.tabler.lockMs", "2500");
		TournamentLauncher.launchRandom(ui.activity, fm);
		choose("Race");
		final TournamentLoadingFragment loading = shown("NPDialogFragmentTournamentLoading");
		// A random launch connects without a match id.
		assertNull(TournamentService.getInstance().getConnectParams().matchId);
		assertEquals("Ann", text(loading.getView(), R.id.np__loading_tournament_player_item_player_name));

		await("the bot joining", new TestServices.Check() {
			@Override
			public boolean done() {
				// opponentsGrid stays null until the screen builds it, so it is checked first.
				return loading.opponentsGrid != null && loading.opponentsGrid.getChildCount() == 1;
			}
		});
		final View bot = loading.opponentsGrid.getChildAt(0);
		assertTrue(text(bot, R.id.np__loading_tournament_player_item_player_name).startsWith("Bot"));
		await("the lock countdown", new TestServices.Check() {
			@Override
			public boolean done() {
				return text(loading.getView(), R.id.np__loading_tournament_count_down_text_view).equals("2");
			}
		});
		// The wheel fades out, then the countdown counts the seconds down.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1400));
		// After the clock advances 1.4 s, the countdown has moved from 2 to 1.
		assertEquals("1", text(loading.getView(), R.id.np__loading_tournament_count_down_text_view));
		await("the game start", new TestServices.Check() {
			@Override
			public boolean done() {
				// The dashboard activity finishes when the game starts, and the service is then in
				// the tournament.
				return ui.activity.isFinishing();
			}
		});
		assertTrue(TournamentService.getInstance().isInTournament());
	}

	@Test
	public void theChallengesTabListsMatchesOpensAFinishedOnesResultsAndArchivesIt() {
		final State.User bob = ui.user("Bob");
		// Three matches with Bob: one in tournament 7 nobody has played, one in 7 that Ann has
		// scored in, and one in 8 where both scored, Ann ahead at 120 to 80.
		createMatch(bob, 7);
		final Integer ongoing = createMatch(bob, 7);
		final Integer finished = createMatch(bob, 8);
		ui.server.state.recordScore(7, ongoing, ui.me().id, 30);
		ui.server.state.recordScore(8, finished, ui.me().id, 120);
		ui.server.state.recordScore(8, finished, bob.id, 80);

		final ChallengesFragment tab = new ChallengesFragment();
		showPage(tab);
		await("the list", new TestServices.Check() {
			@Override
			public boolean done() {
				return tab.adapter.getCount() == 3;
			}
		});
		// Playable first, with the opponent and a play button; then the one Bob has still to play,
		// then the finished one, won.
		final View playable = tab.adapter.getView(0, null, tab.listView);
		assertEquals("Bob", text(playable, R.id.np__challenges_list_item_name));
		assertEquals("Play", text(playable, R.id.np__challenges_list_item_button));
		final View waiting = tab.adapter.getView(1, null, tab.listView);
		assertEquals(View.VISIBLE, waiting.findViewById(R.id.np__challenges_list_item_on_going_icon).getVisibility());
		assertEquals("Ann", text(waiting, R.id.np__challenges_list_item_name));
		final View won = tab.adapter.getView(2, null, tab.listView);
		assertEquals(View.GONE, won.findViewById(R.id.np__challenges_list_item_button_container).getVisibility());
		assertEquals(View.INVISIBLE, won.findViewById(R.id.np__challenges_list_item_on_going_icon).getVisibility());
		// Position 1 comes from Ann's 120 against Bob's 80.
		assertEquals("1", text(won, R.id.np__challenges_list_item_position));

		// Clicking the finished match at position 2 pushes a StaticResultsFragment, which the
		// callback stores as pushed.get(0).
		tab.listView.performItemClick(null, 2, 0);
		final StaticResultsFragment results = (StaticResultsFragment) pushed.get(0);
		showPage(results);
		assertEquals(2, results.getAdapter().getCount());
		// Rows are ordered by score: Ann's 120 first, Bob's 80 second.
		assertEquals(ui.me().id, ((PlayerResult) results.getAdapter().getItem(0)).playerId);
		assertEquals(Float.valueOf(80), ((PlayerResult) results.getAdapter().getItem(1)).score);

		// A long click archives the finished match: its row leaves the adapter at once, and the
		// server's list drops to two later.
		tab.listView.getOnItemLongClickListener().onItemLongClick(tab.listView, null, 2, 0);
		assertEquals(2, tab.adapter.getCount());
		await("the archive", new TestServices.Check() {
			@Override
			public boolean done() {
				return fetchMatches().size() == 2;
			}
		});
	}

	@Test
	public void aRecycledResultsRowShowsItsOwnPlayersNameAndFlag() {
		// A user with an empty name, so that a reused row must show empty text instead of the
		// previous player's name.
		final State.User unnamed = ui.user("");
		// Gives Ann a country code, so her row has a flag drawable to check.
		ui.me().countryCode = "de";
		final Integer match = createMatch(unnamed, 8);
		ui.server.state.recordScore(8, match, ui.me().id, 120);
		ui.server.state.recordScore(8, match, unnamed.id, 80);
		final StaticResultsFragment results = new StaticResultsFragment();
		results.setResults(fetchMatches().get(0), null);
		showPage(results);
		final ViewGroup list = (ViewGroup) results.getView().findViewById(R.id.np__tournament_results_list);
		final View row = results.getAdapter().getView(0, null, list);
		final ImageView flag = (ImageView) row.findViewById(R.id.np__tournament_results_list_item_flag);
		assertEquals("Ann", text(row, R.id.np__tournament_results_list_item_name));
		assertNotNull(flag.getDrawable());
		// Binding position 1 into row 0's view reuses the same view, so the name and flag left by
		// Ann's row must be reset for the unnamed player.
		assertSame(row, results.getAdapter().getView(1, row, list));
		assertEquals("", text(row, R.id.np__tournament_results_list_item_name));
		assertNull(flag.getDrawable());
	}

	/**
	 * Creates a match with one buddy in the given tournament and waits for its id; onError is
	 * ignored, which leaves the wait polling.
	 */
	private static Integer createMatch(State.User buddy, int tournamentId) {
		final AtomicReference<ChallengeCreatedResult> result = new AtomicReference<ChallengeCreatedResult>();
		MatchManager.getInstance().createMatch(Arrays.asList(buddy.id), tournamentId, new MatchManager.MatchCallback<ChallengeCreatedResult>() {
			@Override
			public void onResult(ChallengeCreatedResult response) {
				result.set(response);
			}

			@Override
			public void onError() {
			}
		});
		await("a match", new TestServices.Check() {
			@Override
			public boolean done() {
				return result.get() != null;
			}
		});
		return result.get().getMatchId();
	}

	@Test
	public void liveResultsFollowThePulses() {
		// Starts a race so that the service has the connect params the Results page is built from.
		TournamentUi.playRace();
		final ChallengesFragment tab = new ChallengesFragment();
		// Arguments that open the challenges tab on its Results page for the current game; showing
		// the tab pushes an ActiveResultsFragment.
		tab.setArguments(ChallengesFragment.createArguments(ChallengesFragment.TournamentPage.Results,
				TournamentService.getInstance().getConnectParams(), new Bundle()));
		showPage(tab);
		final ActiveResultsFragment results = (ActiveResultsFragment) pushed.get(0);
		showPage(results);
		// Two rows: the local player and the bot.
		assertEquals(2, results.getAdapter().getCount());

		// The reported score reaches the results asynchronously, so the first row is polled for
		// it.
		TournamentService.getInstance().reportScore(5000);
		final String me = ui.me().id;
		await("my score in the results", new TestServices.Check() {
			@Override
			public boolean done() {
				final PlayerResult first = (PlayerResult) results.getAdapter().getItem(0);
				return first.playerId.equals(me) && Float.valueOf(5000).equals(first.score);
			}
		});
		// Keeps the bot's current score so that the next wait can see it change.
		final Float botScore = ((PlayerResult) results.getAdapter().getItem(1)).score;
		await("the bot's next score", new TestServices.Check() {
			@Override
			public boolean done() {
				final Float score = ((PlayerResult) results.getAdapter().getItem(1)).score;
				return score != null && !score.equals(botScore);
			}
		});
		final View row = results.getAdapter().getView(0, null, (ViewGroup) results.getView().findViewById(R.id.np__tournament_results_list));
		// The default score view shows the float 5000 without a decimal part.
		assertEquals("5000", text(row, R.id.np__tournament_results_list_item_score_default));
	}

	@Test
	public void liveResultsTakeInAPlayerWhoJoinedAfterTheyWereFilled() {
		// Connects directly in Random mode to tournament 7, without the launcher or the chooser.
		final ChallengeRequest request = new ChallengeRequest();
		request.mode = ChallengeRequest.ChallengeMode.Random;
		request.tournament = TournamentUi.tournament(7);
		TournamentService.getInstance().connect(request);
		await("the room", new TestServices.Check() {
			@Override
			public boolean done() {
				return TournamentService.getInstance().isInRoom();
			}
		});
		final ActiveResultsFragment results = new ActiveResultsFragment();
		results.setGame(request);
		showPage(results);
		// Only the local player is in the room when the results are first filled.
		assertEquals(1, results.getAdapter().getCount());
		// the bot fills the room, the game starts and pulses
		await("the bot in the results", new TestServices.Check() {
			@Override
			public boolean done() {
				return results.getAdapter().getCount() == 2;
			}
		});
	}
}
