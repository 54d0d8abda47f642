/*
 * Runs TournamentService end to end against a StubServer and its TablerServer. setUp adds one
 * tournament with id 7 to the server state and loads the profile until that tournament appears. It
 * then initializes the service and records every listener callback in events as a short string
 * such as "seed 5" or "start 5". Tests begin play through connect with a ChallengeRequest and wait
 * on event prefixes. When a second human is needed, a TablerPeer joins the match first. Assertions
 * cover both the client's event order and what the server state recorded.
 */
package com.pelverix.android.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.pelverix.android.TablerPeer;
import com.pelverix.android.TestServices;
import com.pelverix.android.common.SecurePreferences;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.tabler.net.TablerController;
import com.pelverix.android.tournament2.PlayerState;
import com.pelverix.android.tournament2.PlayerType;
import com.pelverix.android.tournament2.ReleaseReason;
import com.pelverix.android.tournament2.TournamentPlayer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StubServer;
import standin.TablerApi;
import standin.TablerServer;

/**
 * Real-time play through TournamentService against the stand-in tabler server; a second player,
 * where one is needed, speaks the protocol through the SDK's own TablerController.
 */
@RunWith(RobolectricTestRunner.class)
public class TournamentServiceTest {

	private StubServer server;
	private TablerServer tabler;
	private TournamentService service;
	/**
	 * Copy-on-write, because listener calls come from service threads while awaitEvent iterates;
	 * each iteration sees a snapshot.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private Tournament tournament;
	private String me;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		tabler = TablerApi.tablerOf(server);
		JsonObject race = new JsonObject();
		race.addProperty("id", 7);
		race.addProperty("publicId", "race");
		race.addProperty("name", "Race");
		race.addProperty("gameMode", "1");
		// The id 7 set here is the key later read back from server.state.scores.
		server.state.tournaments.add(race);
		TestServices.start();
		UserProfileManager.getInstance().refreshSettings(true, null);
		// refreshSettings is given no callback, so completion is detected by polling until a
		// profile exists.
		TestServices.await("settings", new TestServices.Check() {
			@Override
			public boolean done() {
				return UserProfileManager.getInstance().getUserProfile() != null;
			}
		});
		// Index 0 is the only tournament the server was given.
		tournament = UserProfileManager.getInstance().getUserProfile().gameDetails.tournaments.get(0);
		me = SecurePreferences.getInstance().getUserId();
		TestServices.reset(TournamentService.class);
		TournamentService.initialize();
		service = TournamentService.getInstance();
		service.addListener(new TournamentListener() {
			@Override
			public void onEncounterWebServicesError(Throwable e) {
				events.add("webError");
			}

			@Override
			public void onEncounterTablerError() {
				events.add("tablerError");
			}

			@Override
			public void onEnterRoom(String roomId, List<TournamentPlayer> players) {
				events.add("enter");
			}

			@Override
			public void onReceivePlayerEnteredRoom(TournamentPlayer player) {
				events.add("joined " + player.getType());
			}

			@Override
			public void onReceiveRoomLocked(int timeLeftMs) {
				events.add("locked");
			}

			@Override
			public void onReceiveRandomSeed(int seed) {
				events.add("seed " + seed);
			}

			@Override
			public void onTournamentStart(int seed) {
				events.add("start " + seed);
			}

			@Override
			public void onReceiveTournamentPulse() {
				events.add("pulse");
			}

			@Override
			public void onFireSyncEvent(String event, ReleaseReason reason) {
				events.add("sync " + event + " " + reason);
			}

			@Override
			public void onReceiveReliableCustomMessage(byte[] message, TournamentPlayer player) {
				// new String uses the platform charset; every payload sent in these tests is plain
				// ASCII.
				events.add("reliable " + new String(message) + " from " + player.userId);
			}

			@Override
			public void onReceiveUnreliableCustomMessage(byte[] message, TournamentPlayer player) {
				events.add("unreliable " + new String(message) + " from " + player.userId);
			}

			@Override
			public void onCurrentPlayerFinished() {
				events.add("finished");
			}

			@Override
			public void onTournamentEnd() {
				events.add("end");
			}
		});
	}

	@After
	public void tearDown() {
		service.disconnect();
		server.stop();
	}

	/**
	 * A null matchId lets the server place the player (with a bot or ghost in these tests). A
	 * matchId from startMatchWithPeer puts both players in one room.
	 */
	private void play(Integer matchId) {
		ChallengeRequest request = new ChallengeRequest();
		request.tournament = tournament;
		request.matchId = matchId;
		service.connect(request);
	}

	/**
	 * Matches by prefix, so "start" is found whatever seed follows it.
	 */
	private void awaitEvent(final String prefix) {
		TestServices.await(prefix, new TestServices.Check() {
			@Override
			public boolean done() {
				for (String event : events) {
					if (event.startsWith(prefix)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Both players in one match room, the game started for both. */
	private TablerPeer startMatchWithPeer() throws Exception {
		// The peer enters the room for this match id before this client connects. Waiting for
		// "start" here and "started" on the peer ensures both games are running.
		int matchId = server.state.newId();
		TablerPeer peer = new TablerPeer(server.state.newUser(), tournament.getId(), matchId, tabler.getPort());
		peer.await("room");
		play(matchId);
		awaitEvent("start");
		peer.await("started");
		return peer;
	}

	@Test
	public void alonePlayerEntersARoomWithABotAndStartsWithTheSeed() {
		play(null);
		awaitEvent("start");
		// Event 4 is "start N", and substring(6) drops the six characters of "start ", so "start
		// 991" gives 991. The seed event must then carry the same number.
		int seed = Integer.parseInt(events.get(4).substring(6));
		// Only the first five events are fixed; pulses can follow them.
		assertEquals(Arrays.asList("enter", "joined " + PlayerType.Bot, "locked", "seed " + seed, "start " + seed), events.subList(0, 5));
		assertTrue(service.isInTournament());
		// Pulses list the players by rank, so the bot that scores comes first.
		assertEquals(2, service.getPlayers().size());
		assertEquals(PlayerType.Human, service.findPlayer(me).getType());
	}

	@Test
	public void reportedScoresComeBackInPulses() throws Exception {
		TablerPeer peer = startMatchWithPeer();
		service.reportScore(42);
		// The peer sees scores as floats, so 42 is reported as "42.0".
		peer.await("score " + me + " 42.0");
		peer.controller.reportScore(7);
		final TournamentPlayer other = service.findPlayer(peer.user.id);
		TestServices.await("pulse with the other score", new TestServices.Check() {
			@Override
			public boolean done() {
				// getScore is null until a pulse carries a score, so the null check comes before
				// unboxing.
				return other.getScore() != null && other.getScore() == 7f;
			}
		});
		assertTrue(events.contains("pulse"));
		assertEquals(PlayerState.InPlay, other.getState());
		peer.controller.disconnect();
	}

	@Test
	public void finishingEndsTheTournamentWithResultsAndRecordsTheScore() {
		play(null);
		awaitEvent("start");
		service.reportScore(30);
		service.reportFinish(PlayerState.Finished);
		awaitEvent("end");
		// Both events must be present and in order; "end" is known to exist from the wait above.
		assertTrue(events.indexOf("finished") < events.indexOf("end"));
		assertTrue(service.isFinished());
		assertEquals(30f, service.findPlayer(me).getScore(), 0);
		assertEquals(2, service.getPlayers().size());
		// Server scores are keyed by tournament id, then by user id.
		assertEquals(30f, server.state.scores.get(7).get(me), 0);
		assertFalse(events.contains("tablerError"));
	}

	@Test
	public void forfeitEndsTheSessionAndTheOtherPlayerFinishesAlone() throws Exception {
		final TablerPeer peer = startMatchWithPeer();
		service.reportScore(12);
		// Leaving mid-game ends the session at once, and the peer sees the last score with the
		// Forfeit state.
		service.disconnect();
		assertFalse(service.isInSession());
		peer.await("score " + me + " 12.0 " + PlayerState.Forfeit);
		peer.controller.reportScore(5);
		peer.controller.reportFinished(PlayerState.Finished);
		peer.await("results");
		assertEquals(5f, server.state.matchScores.get(peer.matchId).get(peer.user.id), 0);
		// Match results hold only the player who finished; the forfeiting player has no entry.
		assertNull(server.state.matchScores.get(peer.matchId).get(me));
		assertFalse(events.contains("end"));
		assertFalse(events.contains("tablerError"));
	}

	/** The live threads of the SDK's tabler connections: handler, TCP and UDP receivers. */
	private static Set<Thread> tablerThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (Arrays.asList("NPTablerController", "NPDataReceiver", "NPUdpDataReceiver").contains(thread.getName())) {
				threads.add(thread);
			}
		}
		return threads;
	}

	@Test
	public void anEndedSessionLeavesNoTablerThreadsBehind() {
		// Threads left running by earlier tests are noted first, so only threads started by this
		// session must end.
		final Set<Thread> before = tablerThreads();
		play(null);
		awaitEvent("start");
		service.disconnect();
		TestServices.await("the session's threads to end", new TestServices.Check() {
			@Override
			public boolean done() {
				Set<Thread> left = tablerThreads();
				left.removeAll(before);
				return left.isEmpty();
			}
		});
	}

	@Test
	public void reliableMessagesTravelOverTcpAndUnreliableOnesOverUdp() throws Exception {
		TablerPeer peer = startMatchWithPeer();
		service.sendReliableMessage("hi".getBytes());
		peer.await("tcp hi from " + me);
		peer.controller.sendTcpBroadcast("yo".getBytes());
		awaitEvent("reliable yo from " + peer.user.id);
		service.sendUnreliableMessage("fast".getBytes());
		peer.await("udp fast from " + me);
		peer.controller.sendUdpBroadcast("quick".getBytes());
		awaitEvent("unreliable quick from " + peer.user.id);
		peer.controller.disconnect();
	}

	@Test
	public void synchronizedEventsFireWhenAllRegisteredOrOnTimeout() throws Exception {
		TablerPeer peer = startMatchWithPeer();
		// Both players register "boss", so it is released for both with ALL_REACHED.
		service.registerSyncEvent("boss", 10);
		peer.controller.registerSyncEvent("boss", 10);
		awaitEvent("sync boss " + ReleaseReason.ALL_REACHED);
		peer.await("sync boss " + ReleaseReason.ALL_REACHED);
		// Registering an event that has already fired is answered at once with ALREADY_FIRED.
		service.registerSyncEvent("boss", 10);
		awaitEvent("sync boss " + ReleaseReason.ALREADY_FIRED);
		// The peer never registers "door", so only the short timeout can release it.
		service.registerSyncEvent("door", 1);
		awaitEvent("sync door " + ReleaseReason.TIMEOUT);
		peer.controller.disconnect();
	}

	@Test
	public void anEventThatNeverFiredCanBeRegisteredAgainNextSession() throws Exception {
		TablerPeer peer = startMatchWithPeer();
		// the other player does not register: the event waits
		service.registerSyncEvent("boss", 60);
		service.disconnect();
		// Clearing events makes the next wait see this session's "start", not the first one's.
		events.clear();
		play(null);
		awaitEvent("start");
		// Registered again in the new session, the event still fires normally instead of reporting
		// ALREADY_FIRED, since it never fired before.
		service.registerSyncEvent("boss", 60);
		awaitEvent("sync boss " + ReleaseReason.ALL_REACHED);
		peer.controller.disconnect();
	}

	@Test
	public void recordingControlSendsTheCommandOfEachCall() throws Exception {
		// the other player's finished game becomes the ghost of this one
		TablerPeer peer = new TablerPeer(server.state.newUser(), tournament.getId(), null, tabler.getPort());
		peer.await("started");
		peer.controller.reportScore(10);
		peer.controller.reportFinished(PlayerState.Finished);
		peer.await("results");
		play(null);
		awaitEvent("start");
		final String ghost = peer.user.id;
		assertEquals(PlayerType.Ghost, service.findPlayer(ghost).getType());
		// Six calls must produce six commands in order: resume is sent as Play, and fast-forward
		// 250 as Rewind -250.
		service.pauseRecording(ghost);
		service.resumeRecording(ghost);
		service.rewindRecording(500, ghost);
		service.fastForwardRecording(250, ghost);
		service.modifyRecordingScore(5, ghost);
		service.stopRecording(ghost);
		TestServices.await("recording commands", new TestServices.Check() {
			@Override
			public boolean done() {
				// Waits for all six commands before comparing the whole list.
				return tabler.recordingCommands(ghost).size() == 6;
			}
		});
		assertEquals(Arrays.asList("Pause", "Play", "Rewind 500.0", "Rewind -250.0", "ScoreModifier 5.0", "Stop"),
				tabler.recordingCommands(ghost));
	}

	@Test
	public void serverErrorEndsTheSessionWithTheErrorCallback() throws Exception {
		play(null);
		awaitEvent("enter");
		// the same user connecting again takes the seat: the server refuses the first connection
		TablerPeer same = new TablerPeer(server.state.users.get(me), tournament.getId(), null, tabler.getPort());
		awaitEvent("tablerError");
		assertFalse(service.isInSession());
		same.controller.disconnect();
	}

	@Test
	public void unreachableBackendEndsTheConnectWithAWebServicesError() {
		// With the backend stopped first, connect fails at the web call, before any tabler
		// connection exists.
		server.stop();
		play(null);
		awaitEvent("webError");
		assertFalse(service.isInSession());
		assertFalse(events.contains("tablerError"));
	}
}
