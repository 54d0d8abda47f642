/*
 * Drives a second test player through TablerController over a loopback socket and records what it
 * hears as short text lines that tests wait on. The constructor connects at once, and onConnected
 * then joins the match when matchId is set, else the tournament, so room and game callbacks follow
 * only that join. Callbacks may arrive on other threads while await scans events from the test
 * thread, which is why events is a copy-on-write list and seed is volatile.
 */
package com.pelverix.android;

import com.pelverix.android.profile.UserProfileManager;

import standin.State;
import com.pelverix.android.tabler.net.ConnectionConfig;
import com.pelverix.android.tabler.net.TablerController;
import com.pelverix.android.tournament2.MatchListener;
import com.pelverix.android.tournament2.PlayerUpdate;
import com.pelverix.android.tournament2.ReleaseReason;
import com.pelverix.android.tournament2.TournamentPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support: a second player, driven directly through the project's own TablerController
 * against the stand-in tabler server. It joins the match when one is given, else the tournament,
 * and records what it hears as text events.
 */
public final class TablerPeer implements MatchListener {
	public final State.User user;
	public final Integer matchId;
	/**
	 * Holds lines such as "room", "started", "score <userId> <score> <state>", "tcp <text> from
	 * <sender>", "sync <name> <reason>", "results" and "error", in arrival order.
	 */
	public final List<String> events = new CopyOnWriteArrayList<String>();
	public final TablerController controller;
	/** The random seed that the server gave this player's room. */
	public volatile int seed;
	private final int tournamentId;

	public TablerPeer(State.User user, int tournamentId, Integer matchId, int tablerPort) throws Exception {
		this.user = user;
		this.tournamentId = tournamentId;
		this.matchId = matchId;
		// The game id is read through getUserProfile().gameDetails, so the profile must already be
		// loaded before a peer is built, or this line throws a NullPointerException.
		controller = new TablerController("test-game-key", UserProfileManager.getInstance().getUserProfile().gameDetails.gameId,
				user.id, user.sessionToken, "device-" + user.id, 4, new ConnectionConfig(5000, 30000, 5000), this);
		controller.connect("127.0.0.1", tablerPort);
	}

	/** Runs the main looper until an event starting with the prefix was heard. */
	public void await(final String prefix) {
		TestServices.await("the other player: " + prefix, new TestServices.Check() {
			@Override
			public boolean done() {
				// Matching is by prefix, so await("score " + id) passes on the first score line
				// for that user, whatever its score or state.
				for (String event : events) {
					if (event.startsWith(prefix)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	public void onConnected() {
		if (matchId != null) {
			controller.connectMatch(tournamentId, matchId);
		} else {
			controller.connectTournament(tournamentId);
		}
	}

	public void onEnterRoom(String roomId, List<TournamentPlayer> players) {
		events.add("room");
	}

	public void onGameStarted() {
		events.add("started");
	}

	public void onScoresUpdated(List<PlayerUpdate> updates) {
		for (PlayerUpdate update : updates) {
			// Each update in the list becomes its own event line, so a batch of two updates adds
			// two lines.
			events.add("score " + update.getUserId() + " " + update.getScore() + " " + update.getState());
		}
	}

	public void onDataReceived(byte[] data, String senderId) {
		// The bytes are turned into text with the platform's default charset.
		events.add("tcp " + new String(data) + " from " + senderId);
	}

	public void onUnreliableDataReceived(byte[] data, String senderId) {
		events.add("udp " + new String(data) + " from " + senderId);
	}

	public void onSyncEventFired(String name, ReleaseReason reason) {
		events.add("sync " + name + " " + reason);
		// Every sync event is acknowledged right after it is recorded, with no test step in
		// between.
		controller.acknowledgeSyncEvent(name);
	}

	public void onGameFinished(List<TournamentPlayer> results) {
		events.add("results");
	}

	public void onError() {
		events.add("error");
	}

	/**
	 * This and the other empty callbacks record nothing, so await cannot wait on them.
	 */
	public void onTimeout() {
	}

	public void onPlayerJoined(TournamentPlayer player) {
	}

	public void onPlayerLeft(TournamentPlayer player) {
	}

	public void onRoomLocked(int timeLeftMs) {
	}

	public void onRoomLockCanceled() {
	}

	/**
	 * The seed is kept in its field rather than in events; tests read it directly.
	 */
	public void onRandomSeed(int seed) {
		this.seed = seed;
	}

	public void onCurrentPlayerFinished() {
	}

	public void onPlayerUpdated(TournamentPlayer player) {
	}
}
