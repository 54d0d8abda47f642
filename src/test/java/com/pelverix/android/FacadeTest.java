/*
 * Each test builds a StubServer holding one tournament, Race with id 7, prepares a context and
 * resets the facade's singletons. It then drives the SDK only through Nextpeer calls and the
 * dashboard activities the SDK starts. started() waits for the next activity the SDK started, runs
 * it through Robolectric's lifecycle and keeps it in shown. Most steps finish on other threads or
 * on the main looper, so every wait polls with TestServices.await on credentials, a view, a peer
 * message or a substring in calls. tearDown disconnects the peer and the tournament service, idles
 * the looper, stops the push service if a test started it and finally stops the server.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.buddy.BuddyManager;
import com.pelverix.android.challenges.MatchManager;
import com.pelverix.android.common.SecurePreferences;
import com.pelverix.android.common.ShareDataStore;
import com.pelverix.android.gamestream.GeneralStream;
import com.pelverix.android.gamestream.MyStream;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.push.messages.NPPushMessageType;
import com.pelverix.android.tabler.net.TablerController;
import com.pelverix.android.tournament.TournamentService;
import com.pelverix.android.tournament2.PlayerState;
import com.pelverix.android.tournament2.ReleaseReason;
import com.pelverix.android.ui.ScreenManager;
import com.pelverix.android.ui.base.BackgroundImageManager;
import com.pelverix.android.ui.dialogs2.TournamentLauncher;
import com.pelverix.android.open.ui.NPPagerSlidingTabStrip;
import com.pelverix.android.ui.main.TabController;
import com.pelverix.android.ui.ranking.RankingOverlayManager;
import com.pelverix.android.ui.sharemoments.ScreenshotBuffer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import standin.State;
import standin.StubServer;
import standin.TablerApi;

/**
 * The SDK's jobs through the facade as a game calls it: initialize and onStart, the dashboard, a
 * tournament against a second player (who speaks the protocol through the SDK's own
 * TablerController to the stand-in tabler server), custom messages, synchronized events and the
 * error paths. A recording listener keeps every callback the game gets.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest {

	/**
	 * Started in setUp and stopped in tearDown; tests also read and change its state.
	 */
	private StubServer server;
	private Context context;
	/**
	 * Set only by playWithPeer; tearDown disconnects it if it is present.
	 */
	private TablerPeer peer;
	/** The dashboard activity shown last, as the system runs it. */
	private ActivityController<NextpeerActivity> shown;
	/**
	 * Set once a test runs the push service, so that tearDown knows to stop it.
	 */
	private boolean pushRunning;
	/**
	 * Copy-on-write, because callbacks may append while the test thread iterates in awaitCall.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * Each callback appends one line of text, and the tests match these lines whole, by prefix or
	 * by substring.
	 */
	private final NextpeerListener listener = new NextpeerListener() {
		@Override
		public void onNextpeerAppear() {
			calls.add("appear");
		}

		@Override
		public void onNextpeerDisappear() {
			calls.add("disappear");
		}

		@Override
		public void onNextpeerReturnToGame() {
			calls.add("return");
		}

		@Override
		public void onTournamentStart(NextpeerTournamentStartData data) {
			// The line includes the seed so a test can compare it with the seed the peer received.
			calls.add("start " + data.tournamentName + " " + data.currentPlayer.playerId + " vs " + data.opponents.get(0).playerId
					+ " seed " + data.tournamentRandomSeed);
		}

		@Override
		public void onTournamentEnd(NextpeerTournamentEndData data) {
			calls.add("end " + data.tournamentId + " " + data.numberOfPlayers);
		}

		@Override
		public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo status) {
			StringBuilder text = new StringBuilder("status");
			for (NextpeerTournamentPlayerResult result : status.sortedResults) {
				text.append(' ').append(result.player.playerId).append('=').append(result.score);
			}
			calls.add(text.toString());
		}

		@Override
		public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
			// The bytes are decoded with the platform charset; the tests send only plain ASCII.
			calls.add("message " + new String(message.customMessage) + " from " + message.playerId);
		}

		@Override
		public void onReceiveUnreliableTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
			calls.add("unreliable " + new String(message.customMessage) + " from " + message.playerId);
		}

		@Override
		public void onReceiveSynchronizedEvent(String eventName, NextpeerSynchronizedEventFire fireReason) {
			// The fire reason is printed by name, for comparison with
			// NextpeerSynchronizedEventFire values.
			calls.add("sync " + eventName + " " + fireReason);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		// The only tournament the server offers: id 7, public id "race", game mode "1".
		// playWithPeer's peer joins with 7, and the start line names it Race.
		JsonObject race = new JsonObject();
		race.addProperty("id", 7);
		race.addProperty("publicId", "race");
		race.addProperty("name", "Race");
		race.addProperty("gameMode", "1");
		server.state.tournaments.add(race);
		// The context used by initialize and by the shadowed system services.
		context = TestServices.prepare();
		// Resets the facade and its UI, tournament, buddy and stream singletons so nothing from an
		// earlier test carries over.
		TestServices.reset(Nextpeer.class, ScreenManager.class, TournamentService.class, MatchManager.class,
				BackgroundImageManager.class, RankingOverlayManager.class, BuddyManager.class, ScreenshotBuffer.class,
				TabController.class, MyStream.class, GeneralStream.class);
	}

	@After
	public void tearDown() {
		// The peer disconnects first, then the SDK's tournament connection; idling the looper
		// afterwards runs whatever those disconnects queued.
		if (peer != null) {
			peer.controller.disconnect();
		}
		if (TournamentService.getInstance() != null) {
			TournamentService.getInstance().disconnect();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Stopped with true, only in tests that started it through dashboardOpenedAndClosed.
		if (pushRunning) {
			TestServices.stopPushService(true);
		}
		server.stop();
	}

	/** The game's onCreate and onStart; returns once the device is registered. */
	private void start() {
		// initialize stands for the game's onCreate and onStart for its onStart; registration then
		// runs in the background.
		Nextpeer.initialize(new NextpeerConfiguration(context, "test-game-key", listener));
		Nextpeer.onStart();
		// Holding credentials means registration has finished.
		TestServices.await("device registration", new TestServices.Check() {
			@Override
			public boolean done() {
				return AccountManager.getInstance().hasCredentials();
			}
		});
	}

	/** The dashboard activity the SDK started last (with the given extra set), run as the system runs it. */
	private NextpeerActivity started(String extra) {
		final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// Waits until some activity was started, then takes it off the queue. It checks that the
		// activity is the dashboard and, when an extra is named, that the extra is true.
		TestServices.await("the dashboard activity", new TestServices.Check() {
			@Override
			public boolean done() {
				return application.peekNextStartedActivity() != null;
			}
		});
		final Intent intent = application.getNextStartedActivity();
		assertEquals(NextpeerActivity.class.getName(), intent.getComponent().getClassName());
		if (extra != null) {
			assertTrue(intent.getBooleanExtra(extra, false));
		}
		// setup() runs the launch lifecycle through resume, as the system would.
		shown = Robolectric.buildActivity(NextpeerActivity.class, intent).setup();
		return shown.get();
	}

	private NextpeerActivity dashboard() {
		start();
		// launch() starts the dashboard activity that started() then picks up.
		Nextpeer.launch();
		return started(null);
	}

	/** The dashboard's pager, once its tabs are laid out. */
	private static ViewPager pager(final NextpeerActivity activity) {
		// The pager exists only once the tabs are laid out, which can come after the activity's
		// setup.
		TestServices.await("the tabs", new TestServices.Check() {
			@Override
			public boolean done() {
				return activity.findViewById(R.id.np__view_pager) != null;
			}
		});
		return (ViewPager) activity.findViewById(R.id.np__view_pager);
	}

	private void awaitCall(final String part) {
		// Waits until any recorded callback line contains part.
		TestServices.await("the game's callback: " + part, new TestServices.Check() {
			@Override
			public boolean done() {
				for (String call : calls) {
					if (call.contains(part)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private static String me() {
		return AccountManager.getInstance().getUserId();
	}

	/** Signs up, opens the dashboard, challenges Bob from it and waits until Bob joined and the game started. */
	private TablerPeer playWithPeer() throws Exception {
		start();
		// a challenge needs a signed-up player
		assertEquals("ok", TestServices.signUp("ann@example.com", "pw"));
		Nextpeer.launch();
		final NextpeerActivity activity = started(null);
		// Bob exists only on the server; the SDK's player never sees him until the challenge.
		final State.User bob = server.state.newUser();
		bob.name = "Bob";
		// Starts a buddy challenge against Bob alone, passing his server id.
		TournamentLauncher.launchBuddies(activity, activity.getSupportFragmentManager(), new ArrayList<String>(Arrays.asList(bob.id)));
		// Being in the room means the match id needed to build the peer is known.
		TestServices.await("the match room", new TestServices.Check() {
			@Override
			public boolean done() {
				return TournamentService.getInstance().isInRoom();
			}
		});
		// The peer joins the same match, in tournament 7, on the port of the tabler the server
		// exposes.
		peer = new TablerPeer(bob, 7, TournamentService.getInstance().getConnectParams().matchId, TablerApi.tablerOf(server).getPort());
		// Both sides must see the game start: first the game's listener, then the peer.
		awaitCall("start ");
		peer.await("started");
		// The dashboard finishes once the tournament starts, handing the screen to the game.
		assertTrue(activity.isFinishing());
		return peer;
	}

	@Test
	public void initializeAndOnStartRegisterTheDeviceAndFetchTheStrings() {
		// Sets a server string so the wait below can tell that the download finished.
		server.state.clientStrings.put("np__string_service_general_button_ok_key", "Okay");
		Nextpeer.initialize(context, "test-game-key", listener);
		Nextpeer.onStart();
		TestServices.await("device registration and strings", new TestServices.Check() {
			@Override
			public boolean done() {
				return AccountManager.getInstance().hasCredentials()
						&& StringService.getInstance().getString("np__string_service_general_button_ok_key").equals("Okay");
			}
		});
		assertTrue(server.state.devices.contains(SecurePreferences.getInstance().getStoredDeviceId()));
		assertTrue(server.state.users.containsKey(me()));
		// Registration and strings alone call none of the game's callbacks.
		assertTrue(calls.isEmpty());
	}

	@Test
	public void launchOpensTheDashboardWithItsFiveTabs() {
		final NextpeerActivity activity = dashboard();
		final ViewPager pager = pager(activity);
		// There are five pages and the first is shown; the tab strip's inner layout holds five tab
		// views.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(5, ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.np__tabs)).getChildAt(0)).getChildCount());
		// Opening the dashboard only calls onNextpeerAppear.
		assertEquals(Arrays.asList("appear"), calls);
	}

	@Test
	public void backAtTheRootReturnsToTheGame() {
		final NextpeerActivity activity = dashboard();
		pager(activity);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// Back at the root calls return before disappear.
		assertEquals(Arrays.asList("appear", "return", "disappear"), calls);
	}

	@Test
	public void aTournamentFromTheDashboardReportsScoresAndEndsOnTheResults() throws Exception {
		final TablerPeer peer = playWithPeer();
		// the game and the other player got the same seed from the server
		assertEquals(Arrays.asList("appear", "disappear", "start Race " + me() + " vs " + peer.user.id + " seed " + peer.seed),
				calls.subList(0, 3));
		// The facade reports being in a tournament once the start callback has come.
		assertTrue(Nextpeer.isCurrentlyInTournament());

		Nextpeer.reportScoreForCurrentTournament(42);
		// The peer sees the game's 42 as a float, with the player still in play.
		peer.await("score " + me() + " 42.0 " + PlayerState.InPlay);
		peer.controller.reportScore(7);
		// The peer's score reaches the game as a status callback.
		awaitCall(peer.user.id + "=7");

		// Ending with 50 opens the results dashboard on tab 2, whose results list holds both
		// players.
		Nextpeer.reportControlledTournamentOverWithScore(50);
		final NextpeerActivity results = started("EXTRA_BOOL_SHOW_RESULTS");
		assertEquals(2, pager(results).getCurrentItem());
		TestServices.await("the results list", new TestServices.Check() {
			@Override
			public boolean done() {
				final ListView list = (ListView) results.findViewById(R.id.np__tournament_results_list);
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		});
		// The game gets its end callback, tournament 7 with 2 players, only after the peer
		// finishes too.
		peer.controller.reportFinished(PlayerState.Finished);
		awaitCall("end 7 2");
		// The server keeps the final 50, not the earlier 42.
		assertEquals(50f, server.state.matchScores.get(peer.matchId).get(me()), 0);
	}

	@Test
	public void forfeitEndsTheTournamentForTheOtherPlayer() throws Exception {
		final TablerPeer peer = playWithPeer();
		Nextpeer.reportScoreForCurrentTournament(12);
		Nextpeer.reportForfeitForCurrentTournament();
		// Forfeit leaves the tournament at once on the game's side.
		assertFalse(Nextpeer.isCurrentlyInTournament());
		// The peer sees the last score, 12, marked as a forfeit.
		peer.await("score " + me() + " 12.0 " + PlayerState.Forfeit);
		peer.controller.reportScore(5);
		peer.controller.reportFinished(PlayerState.Finished);
		// The match still closes for the peer, yet the forfeited score is not stored and the game
		// gets no end callback.
		peer.await("results");
		assertNull(server.state.matchScores.get(peer.matchId).get(me()));
		assertFalse(calls.toString().contains("end "));
	}

	@Test
	public void customMessagesTravelBothWaysOnTheirOwnCallbacks() throws Exception {
		final TablerPeer peer = playWithPeer();
		// Reliable data reaches the peer as tcp and unreliable data as udp.
		Nextpeer.pushDataToOtherPlayers("hi".getBytes());
		peer.await("tcp hi from " + me());
		Nextpeer.unreliablePushDataToOtherPlayers("fast".getBytes());
		peer.await("udp fast from " + me());
		peer.controller.sendTcpBroadcast("yo".getBytes());
		awaitCall("message yo from " + peer.user.id);
		peer.controller.sendUdpBroadcast("quick".getBytes());
		awaitCall("unreliable quick from " + peer.user.id);
		// Each message comes in only on its own callback and never on the other one.
		assertFalse(calls.contains("unreliable yo from " + peer.user.id));
		assertFalse(calls.contains("message quick from " + peer.user.id));
	}

	@Test
	public void aSynchronizedEventFiresWhenBothPlayersRegistered() throws Exception {
		final TablerPeer peer = playWithPeer();
		// The same name and timeout are used on both sides; the event fires for both with
		// ALL_REACHED once both have registered.
		Nextpeer.registerToSynchronizedEvent("boss", 10);
		peer.controller.registerSyncEvent("boss", 10);
		awaitCall("sync boss " + NextpeerSynchronizedEventFire.ALL_REACHED);
		peer.await("sync boss " + ReleaseReason.ALL_REACHED);
	}

	@Test
	public void negativeScoresAndEmptyDataAreRefused() {
		start();
		// Negative scores, empty data and null data each throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, new ThrowingRunnable() {
			@Override
			public void run() {
				Nextpeer.reportScoreForCurrentTournament(-1);
			}
		});
		assertThrows(IllegalArgumentException.class, new ThrowingRunnable() {
			@Override
			public void run() {
				Nextpeer.reportControlledTournamentOverWithScore(-5);
			}
		});
		assertThrows(IllegalArgumentException.class, new ThrowingRunnable() {
			@Override
			public void run() {
				Nextpeer.pushDataToOtherPlayers(new byte[0]);
			}
		});
		assertThrows(IllegalArgumentException.class, new ThrowingRunnable() {
			@Override
			public void run() {
				Nextpeer.unreliablePushDataToOtherPlayers(null);
			}
		});
	}

	/** The dashboard that a launch opens when the device cannot register: the disconnect screen. */
	private NextpeerActivity disconnectScreen() {
		// With the server stopped, registration cannot succeed, so launch opens the disconnect
		// screen.
		server.stop();
		Nextpeer.initialize(new NextpeerConfiguration(context, "test-game-key", listener));
		Nextpeer.onStart();
		Nextpeer.launch();
		return started("EXTRA_BOOL_SHOW_DISCONNECT");
	}

	@Test
	public void aFailedRegistrationShowsTheDisconnectScreen() {
		final NextpeerActivity activity = disconnectScreen();
		// The alert shows the no-network message, and its first button finishes the dashboard.
		assertEquals("No network connection. Please try again later.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.np__alert_dialog_message)).getText().toString());
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.np__alert_dialog_button_layout)).getChildAt(0).performClick();
		assertTrue(activity.isFinishing());
		// The disconnect screen calls none of the game's callbacks, not even appear.
		assertTrue(calls.isEmpty());
	}

	@Test
	public void theDisconnectScreenIsRecreatedAfterARotation() {
		final NextpeerActivity before = disconnectScreen();
		// it holds no dashboard to restore
		shown.recreate();
		// A new activity replaced the old one and stays open.
		assertTrue(shown.get() != before && !shown.get().isFinishing());
	}

	/** A signed-up player with the push service running opens the dashboard and goes back to the game. */
	private State.User dashboardOpenedAndClosed() {
		start();
		assertEquals("ok", TestServices.signUp("ann@example.com", "pw"));
		// The push service runs from here on; pushRunning makes tearDown stop it.
		TestServices.runPushService();
		pushRunning = true;
		pager(dashboard());
		shown.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// the system ends the unbound service's binding and destroys the finished dashboard
		TestServices.pushService.unbind();
		// The finished dashboard is destroyed, so no dashboard is open for what follows.
		shown.pause().stop().destroy();
		return server.state.users.get(me());
	}

	@Test
	public void aTappedPushOpensTheNextDashboardOnItsTabWithWhatItToldOf() throws Exception {
		final State.User me = dashboardOpenedAndClosed();
		// Bob's buddy request arrives while no dashboard is open, so it becomes a notification.
		TestServices.buddyRequestFrom(server, "Bob", me);
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		TestServices.await("the notification", new TestServices.Check() {
			@Override
			public boolean done() {
				return notifications.size() > 0;
			}
		});
		// Sends the notification's content intent, as a tap would.
		notifications.getAllNotifications().get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// the game comes to the front
		Nextpeer.onStart();
		// Advances the main looper 500 ms so that work posted with a delay runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		final NextpeerActivity activity = started("EXTRA_BOOL_SHOW_PUSH_MSG");
		// The buddy request opens the buddies tab, index 3, which lists Bob's request.
		assertEquals(3, pager(activity).getCurrentItem());
		TestServices.await("Bob's request in the buddies tab", new TestServices.Check() {
			@Override
			public boolean done() {
				final ListView list = (ListView) activity.findViewById(R.id.np__buddies_list);
				// the rows, without the invite footer
				final ListAdapter rows = list == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
				return rows != null && rows.getCount() == 1 && ((TextView) rows.getView(0, null, list)
						.findViewById(R.id.np__buddies_list_item_name)).getText().toString().equals("Bob");
			}
		});
	}

	@Test
	public void aDashboardOpenedAgainShowsThePushBannerAndTabBadge() throws Exception {
		final State.User me = dashboardOpenedAndClosed();
		// The game comes back to the front and opens the dashboard again.
		Nextpeer.onStart();
		Nextpeer.launch();
		final NextpeerActivity activity = started(null);
		final NPPagerSlidingTabStrip tabs = (NPPagerSlidingTabStrip) activity.findViewById(R.id.np__tabs);
		pager(activity);
		// This time the request arrives while the dashboard is open.
		TestServices.buddyRequestFrom(server, "Bob", me);
		TestServices.await("the banner and the badge", new TestServices.Check() {
			@Override
			public boolean done() {
				// The banner is a toast, and the badge is the second child of tab 3's view.
				return ShadowToast.getLatestToast() != null
						&& ((ViewGroup) tabs.getTabView(3)).getChildAt(1).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Bob wants to be your buddy",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.np__notification_text)).getText().toString());
		// With the dashboard open, no notification is posted.
		assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void aPendingPushOpensItsTabOnStart() {
		// as the receiver of a tapped notification stores it
		ShareDataStore.setPendingData(context, NPPushMessageType.CHALLENGE_INVITE.name());
		start();
		// Advances the main looper 500 ms so that the pending push can open the dashboard.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		final NextpeerActivity activity = started("EXTRA_BOOL_SHOW_PUSH_MSG");
		// A challenge invite opens tab 2, and the pending data is consumed.
		assertEquals(2, pager(activity).getCurrentItem());
		assertNull(ShareDataStore.getPendingData(context));
		// Only appear is called.
		assertEquals(Arrays.asList("appear"), calls);
	}

	@Test
	public void backInTheDashboardAfterAGameStartedFromTheChallengesTabReturnsToTheGame() {
		final NextpeerActivity activity = dashboard();
		// Moves to the challenges tab, index 2, and starts a random match from there.
		pager(activity).setCurrentItem(2);
		TournamentLauncher.launchRandom(activity, activity.getSupportFragmentManager());
		awaitCall("start Race");
		// The game's start leaves the dashboard to be destroyed, as the system would once it
		// finished.
		shown.pause().stop().destroy();
		// the game ends the tournament without results and opens the dashboard again, on its first tab
		Nextpeer.onStart();
		Nextpeer.launch();
		final NextpeerActivity next = started(null);
		// The next dashboard opens on its first tab, not on challenges.
		assertEquals(0, pager(next).getCurrentItem());
		next.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(next.isFinishing());
		// Back returns to the game: return is the next-to-last callback, with one more call after
		// it.
		assertEquals("return", calls.get(calls.size() - 2));
	}
}
