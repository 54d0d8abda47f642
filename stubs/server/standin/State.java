package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN state of {@link StubServer}: what the clients sent before, kept in memory. Shared by
 * all areas: users and their sessions, the buddy graph, the push queues and the reported scores.
 * Every method is synchronized on this object.
 */
public final class State {

	/** A registered player; the profile fields are those the SDK reads under userDetails. */
	public static final class User {
		public final String id;
		public String email;
		public String password;
		public String name;
		public String motto = "";
		public String birthday;
		public int gender;
		public String city = "";
		public String countryCode = "";
		public String imageUrl = "";
		public String sessionToken;
		public int flags;
		/** Ids of this user's buddies. */
		public final Set<String> buddies = new LinkedHashSet<String>();
		/** Ids of the users who asked this user to be buddies and wait for an answer. */
		public final Set<String> incoming = new LinkedHashSet<String>();
		final List<JsonObject> pushes = new ArrayList<JsonObject>();

		User(String id) {
			this.id = id;
			this.name = "Player" + id;
		}
	}

	private final AtomicInteger nextId = new AtomicInteger(1000);
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** tournamentId -> userId -> best score. */
	public final Map<Integer, Map<String, Float>> scores = new LinkedHashMap<Integer, Map<String, Float>>();
	/** matchId -> userId -> final score. */
	public final Map<Integer, Map<String, Float>> matchScores = new LinkedHashMap<Integer, Map<String, Float>>();
	/** matchId -> the ids of its players, as the match endpoints keep them. */
	public final Map<Integer, List<String>> matchPlayers = new LinkedHashMap<Integer, List<String>>();
	/** The device ids handed out by device/awake. */
	public final Set<String> devices = new LinkedHashSet<String>();
	/** App identifier -> game id, assigned when a game first asks for its settings. */
	public final Map<String, Integer> games = new LinkedHashMap<String, Integer>();
	/** The game's tournaments as user/settings lists them under gameDetails.tournaments. */
	public final JsonArray tournaments = new JsonArray();
	/** Client strings and country names the backend serves over the SDK's baseline, and when they last changed. */
	public final Map<String, String> clientStrings = new LinkedHashMap<String, String>();
	public final Map<String, String> countries = new LinkedHashMap<String, String>();
	public long stringsChangedAt = System.currentTimeMillis();
	/** Uploaded files by their URL path (avatars, screenshots). */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	/** The analytics batches and the log/* calls received, in order. */
	public final List<JsonObject> analytics = new ArrayList<JsonObject>();
	public final List<JsonObject> logs = new ArrayList<JsonObject>();

	public int newId() {
		return nextId.incrementAndGet();
	}

	/** A new user with a fresh session. */
	public synchronized User newUser() {
		User user = new User(String.valueOf(newId()));
		user.sessionToken = UUID.randomUUID().toString();
		users.put(user.id, user);
		return user;
	}

	public synchronized User userForSession(String userId, String sessionToken) {
		User user = users.get(userId);
		return user != null && sessionToken != null && sessionToken.equals(user.sessionToken) ? user : null;
	}

	public synchronized User userByEmail(String email) {
		for (User user : users.values()) {
			if (email != null && email.equalsIgnoreCase(user.email)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Keeps the user's best score of a tournament and, for a match, its final score; when the last
	 * player of a match got one, its players are told that the challenge is over.
	 */
	public synchronized void recordScore(int tournamentId, Integer matchId, String userId, float score) {
		Map<String, Float> board = scores.get(tournamentId);
		if (board == null) {
			scores.put(tournamentId, board = new LinkedHashMap<String, Float>());
		}
		Float best = board.get(userId);
		if (best == null || score > best) {
			board.put(userId, score);
		}
		if (matchId != null) {
			Map<String, Float> results = matchScores.get(matchId);
			if (results == null) {
				matchScores.put(matchId, results = new LinkedHashMap<String, Float>());
			}
			List<String> players = matchPlayers.get(matchId);
			boolean wasOver = players != null && results.keySet().containsAll(players);
			results.put(userId, score);
			if (players != null && players.size() > 1 && !wasOver && results.keySet().containsAll(players)) {
				for (String id : players) {
					PushApi.notifyUser(this, id, PushApi.CHALLENGE_OVER, "Your challenge is over: see the results");
				}
			}
		}
	}

	/** Queues a push message for the user and wakes a waiting long poll. */
	public synchronized void push(String userId, JsonObject message) {
		User user = users.get(userId);
		if (user != null) {
			user.pushes.add(message);
			notifyAll();
		}
	}

	/** The messages queued for the user; waits up to waitMs for the first one. */
	public synchronized List<JsonObject> takePushes(String userId, long waitMs) throws InterruptedException {
		User user = users.get(userId);
		long end = System.currentTimeMillis() + waitMs;
		while (user != null && user.pushes.isEmpty() && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		List<JsonObject> taken = new ArrayList<JsonObject>();
		if (user != null) {
			taken.addAll(user.pushes);
			user.pushes.clear();
		}
		return taken;
	}
}
