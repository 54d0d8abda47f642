/*
 * One SocialApi per server serves every path in PATHS through a single endpoint that holds the
 * State lock for the whole call. It then dispatches on the part of the path after /v3/ to buddy,
 * search, flag, feed, post, install-detail or match handling. Buddy links and requests are kept on
 * State.User, while posts and matches live in this object's lists. Each new match's player list is
 * also registered in State.matchPlayers, so scores in State.matchScores can be linked back to the
 * match's players when it is fetched.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN, not the real service: the social endpoints of {@link StubServer}: buddies and their
 * requests, user search and flags, the game stream (posts, likes, ad install details) and the
 * challenges (matches). Buddies and requests live in {@link State.User}; posts and matches in the
 * one SocialApi of each server; match results come from {@link State#matchScores}. Every answer
 * is computed from what the clients sent before. All work runs under the State lock.
 */
final class SocialApi {

	private static final String[] PATHS = { "buddy/add", "buddy/approve", "buddy/remove", "buddy/list-buddies",
			"buddy/list-buddies-user", "buddy/list-incoming-requests", "buddy/list-sent-requests", "user/search",
			"user/flag", "stream/fetch", "stream/me", "stream/user", "stream/post/add", "stream/post/like",
			"ads/get-install-details", "match/create", "match/random", "match/archive", "match/fetch" };

	/** The ad object type code of a player's post. */
	static final int POST_OBJECT_TYPE = 0;
	/** Posts in one answer of the present or past window; the future window sends all newer posts. */
	static final int PAGE = 10;
	/** Seconds a match stays open to play. */
	static final long MATCH_SECONDS = 7 * 24 * 3600;
	/** How long a buddy who approved the user's request counts as a new friend, in ms. */
	static final long NEW_FRIEND_MS = 24 * 3600 * 1000L;
	/** The codes of the post buttons that install the post's game and challenge its author. */
	static final int ACTION_INSTALL = 0;
	static final int ACTION_CREATE_MATCH = 2;
	/** Seconds between automatic stream refreshes that the client is told. */
	static final int REFRESH_SECONDS = 40;

	private static final class Post {
		int seq;
		String userId;
		String text;
		String imageUrl;
		long created;
		/** The package of the game the post was sent from, if it told one. */
		String app;
		int gameId;
		final Set<String> likes = new HashSet<String>();
	}

	private static final class Match {
		int id;
		int tournamentId;
		String creator;
		boolean random;
		long created;
		final List<String> users = new ArrayList<String>();
		final Set<String> archivedBy = new HashSet<String>();
	}

	private final StubServer server;
	private final State state;
	private final List<Post> posts = new ArrayList<Post>();
	private final List<Match> matches = new ArrayList<Match>();
	/** "from>to" -> time in ms when the buddy request was sent. */
	private final Map<String, Long> requestTimes = new HashMap<String, Long>();
	/** "user>buddy" -> time in ms when the buddy approved the user's request. */
	private final Map<String, Long> approvals = new HashMap<String, Long>();

	private SocialApi(StubServer server) {
		this.server = server;
		this.state = server.state;
	}

	static void register(StubServer s) {
		final SocialApi api = new SocialApi(s);
		StubServer.Endpoint endpoint = new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				synchronized (api.state) {
					return api.handle(call);
				}
			}
		};
		for (String path : PATHS) {
			s.on("/v3/" + path, endpoint);
		}
	}

	private JsonObject handle(StubServer.Call c) throws StubServer.ApiError {
		State.User me = c.user();
		String path = c.path.substring("/v3/".length());
		JsonObject answer = new JsonObject();
		if (path.startsWith("buddy/")) {
			return buddies(c, me, path.substring(6));
		} else if (path.equals("user/search")) {
			JsonArray users = new JsonArray();
			String query = c.arg("query") == null ? "" : c.arg("query").toLowerCase();
			for (State.User user : state.users.values()) {
				if (user != me && user.name != null && user.name.toLowerCase().contains(query)) {
					users.add(CoreApi.details(user));
				}
			}
			answer.add("users", users);
		} else if (path.equals("user/flag")) {
			user(c, "flagUserId").flags++;
		} else if (path.equals("stream/fetch")) {
			return feed(c, me, null);
		} else if (path.equals("stream/me")) {
			return feed(c, me, me.id);
		} else if (path.equals("stream/user")) {
			return feed(c, me, user(c, "queryUserId").id);
		} else if (path.equals("stream/post/add")) {
			answer.addProperty("postId", addPost(c, me));
		} else if (path.equals("stream/post/like")) {
			Post post = post(c.arg("postId"));
			if ("1".equals(c.arg("isLiked"))) {
				post.likes.add(me.id);
			} else {
				post.likes.remove(me.id);
			}
			answer.addProperty("isLiked", post.likes.contains(me.id) ? 1 : 0);
			answer.addProperty("likesCount", post.likes.size());
		} else if (path.equals("ads/get-install-details")) {
			Post post = Integer.parseInt(c.arg("objectType")) == POST_OBJECT_TYPE ? post(c.arg("objectId")) : null;
			if (post == null || post.app == null) {
				throw new StubServer.ApiError(404, "No install details for this object", 404);
			}
			answer.addProperty("storeGameId", post.app);
			answer.addProperty("directUrl", "market://details?id=" + post.app);
		} else {
			return matches(c, me, path.substring(6));
		}
		return answer;
	}

	private JsonObject buddies(StubServer.Call c, State.User me, String action) throws StubServer.ApiError {
		JsonObject answer = new JsonObject();
		JsonArray list = new JsonArray();
		if (action.equals("add")) {
			State.User other = user(c, "buddyUserId");
			if (other == me) {
				throw new StubServer.ApiError(400, "You cannot be your own buddy", 400);
			}
			if (me.incoming.contains(other.id)) {
				approve(me, other);
			} else if (!me.buddies.contains(other.id) && other.incoming.add(me.id)) {
				requestTimes.put(me.id + ">" + other.id, System.currentTimeMillis());
				PushApi.notifyUser(state, other.id, PushApi.BUDDY_REQUEST, me.name + " wants to be your buddy");
			}
		} else if (action.equals("approve")) {
			State.User other = user(c, "buddyUserId");
			if (!me.incoming.contains(other.id)) {
				throw new StubServer.ApiError(404, "No buddy request from this user", 404);
			}
			approve(me, other);
		} else if (action.equals("remove")) {
			State.User other = user(c, "buddyUserId");
			me.buddies.remove(other.id);
			other.buddies.remove(me.id);
			me.incoming.remove(other.id);
			other.incoming.remove(me.id);
			approvals.remove(me.id + ">" + other.id);
			approvals.remove(other.id + ">" + me.id);
		} else if (action.equals("list-buddies") || action.equals("list-buddies-user")) {
			State.User owner = action.equals("list-buddies") ? me : user(c, "queryUserId");
			for (String id : owner.buddies) {
				JsonObject info = CoreApi.details(state.users.get(id));
				info.addProperty("isPriority", hasPlayed(id));
				Long approved = owner == me ? approvals.get(me.id + ">" + id) : null;
				info.addProperty("isApproved", approved != null && System.currentTimeMillis() - approved < NEW_FRIEND_MS);
				list.add(info);
			}
			answer.add("buddies", list);
		} else if (action.equals("list-incoming-requests")) {
			for (String id : me.incoming) {
				list.add(request(state.users.get(id), id + ">" + me.id));
			}
			answer.add("requests", list);
		} else if (action.equals("list-sent-requests")) {
			for (State.User user : state.users.values()) {
				if (user.incoming.contains(me.id)) {
					list.add(request(user, me.id + ">" + user.id));
				}
			}
			answer.add("requests", list);
		} else {
			throw new StubServer.ApiError(404, "No such endpoint " + c.path, 404);
		}
		return answer;
	}

	private void approve(State.User me, State.User requester) {
		me.incoming.remove(requester.id);
		me.buddies.add(requester.id);
		requester.buddies.add(me.id);
		approvals.put(requester.id + ">" + me.id, System.currentTimeMillis());
		PushApi.notifyUser(state, requester.id, PushApi.BUDDY_REQUEST_APPROVED, me.name + " accepted your buddy request");
	}

	private boolean hasPlayed(String userId) {
		for (Map<String, Float> board : state.scores.values()) {
			if (board.containsKey(userId)) {
				return true;
			}
		}
		return false;
	}

	private JsonObject request(State.User user, String key) {
		JsonObject request = new JsonObject();
		Long time = requestTimes.get(key);
		request.addProperty("openTimestamp", String.valueOf(time == null ? 0 : time));
		request.add("userDetails", CoreApi.details(user));
		return request;
	}

	/**
	 * One window of a feed, newest post first. The position sent back is "newest:oldest", the
	 * sequence numbers of the newest and oldest posts the client holds after this answer.
	 */
	private JsonObject feed(StubServer.Call c, State.User viewer, String authorId) {
		int section = Integer.parseInt(c.arg("section"));
		int newest = 0;
		int oldest = Integer.MAX_VALUE;
		if (c.arg("position") != null && section != 0) {
			String[] position = c.arg("position").split(":");
			newest = Integer.parseInt(position[0]);
			oldest = Integer.parseInt(position[1]);
		}
		JsonArray list = new JsonArray();
		int pageNewest = 0;
		int pageOldest = Integer.MAX_VALUE;
		for (int i = posts.size() - 1; i >= 0; i--) {
			Post post = posts.get(i);
			boolean inWindow = section == 1 ? post.seq > newest : post.seq < oldest;
			if ((authorId == null || authorId.equals(post.userId)) && inWindow && (section == 1 || list.size() < PAGE)) {
				list.add(post(post, viewer, app(c)));
				pageNewest = Math.max(pageNewest, post.seq);
				pageOldest = Math.min(pageOldest, post.seq);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("posts", list);
		JsonObject settings = new JsonObject();
		settings.addProperty("autoRefreshInterval", REFRESH_SECONDS);
		answer.add("settings", settings);
		newest = Math.max(newest, pageNewest);
		oldest = Math.min(oldest, pageOldest);
		if (oldest != Integer.MAX_VALUE) {
			answer.addProperty("position", newest + ":" + oldest);
		}
		return answer;
	}

	/** The package of the game the call was sent from, null if it told none. */
	private static String app(StubServer.Call c) {
		JsonElement app = c.body.has("app") ? c.body.getAsJsonObject("app").get("identifier") : null;
		return app == null ? null : app.getAsString();
	}

	/**
	 * A post as the viewer, playing the game viewerApp, sees it. Its button: the install of the
	 * game it was sent from when that is another game than the viewer's, else a challenge to its
	 * author for the other players.
	 */
	private JsonObject post(Post post, State.User viewer, String viewerApp) {
		State.User author = state.users.get(post.userId);
		JsonObject json = new JsonObject();
		json.addProperty("type", String.valueOf(POST_OBJECT_TYPE));
		json.addProperty("id", String.valueOf(post.seq));
		json.addProperty("userId", post.userId);
		json.addProperty("gameId", post.gameId);
		json.addProperty("title", author.name);
		json.addProperty("titleImageUrl", author.imageUrl);
		json.addProperty("creationTimestamp", String.valueOf(post.created / 1000));
		json.addProperty("likesCount", post.likes.size());
		json.addProperty("isLiked", post.likes.contains(viewer.id) ? 1 : 0);
		json.addProperty("text", post.text);
		json.addProperty("imageUrl", post.imageUrl);
		JsonArray actions = new JsonArray();
		if (post.app != null && !post.app.equals(viewerApp)) {
			actions.add(CoreApi.object("type", String.valueOf(ACTION_INSTALL)));
		} else if (!post.userId.equals(viewer.id)) {
			actions.add(CoreApi.object("type", String.valueOf(ACTION_CREATE_MATCH)));
		}
		json.add("buttonActions", actions);
		return json;
	}

	private String addPost(StubServer.Call c, State.User me) throws StubServer.ApiError {
		byte[] screenshot = c.files.get("screenshot");
		if (c.arg("text") == null && screenshot == null) {
			throw new StubServer.ApiError(400, "A post needs a text or a screenshot", 400);
		}
		Post post = new Post();
		post.seq = state.newId();
		post.userId = me.id;
		post.text = c.arg("text");
		post.created = System.currentTimeMillis();
		JsonElement app = c.body.has("app") ? c.body.getAsJsonObject("app").get("identifier") : null;
		post.app = app == null ? null : app.getAsString();
		post.gameId = state.games.containsKey(post.app) ? state.games.get(post.app) : 0;
		String id = String.valueOf(post.seq);
		if (screenshot != null) {
			String file = "/files/post-" + id + ".img";
			state.files.put(file, screenshot);
			post.imageUrl = "http://127.0.0.1:" + server.getPort() + file;
		}
		posts.add(post);
		return id;
	}

	private Post post(String id) throws StubServer.ApiError {
		for (Post post : posts) {
			if (String.valueOf(post.seq).equals(id)) {
				return post;
			}
		}
		throw new StubServer.ApiError(404, "No such post", 404);
	}

	private JsonObject matches(StubServer.Call c, State.User me, String action) throws StubServer.ApiError {
		JsonObject answer = new JsonObject();
		long now = System.currentTimeMillis() / 1000;
		if (action.equals("create") || action.equals("random")) {
			int tournamentId = Integer.parseInt(c.arg("tournamentId"));
			Match match = null;
			if (action.equals("random")) {
				for (Match open : matches) {
					if (open.random && open.tournamentId == tournamentId && open.users.size() == 1
							&& !open.users.contains(me.id) && now <= open.created + MATCH_SECONDS) {
						match = open;
					}
				}
			}
			if (match == null) {
				match = new Match();
				match.id = state.newId();
				match.tournamentId = tournamentId;
				match.creator = me.id;
				match.random = action.equals("random");
				match.created = now;
				matches.add(match);
				state.matchPlayers.put(match.id, match.users);
			}
			match.users.add(me.id);
			if (action.equals("create")) {
				for (JsonElement invitee : c.args.getAsJsonArray("invitees")) {
					match.users.add(user(invitee.getAsString()).id);
					PushApi.notifyUser(state, invitee.getAsString(), PushApi.CHALLENGE_INVITE, me.name + " challenged you");
				}
			}
			answer.addProperty("matchId", String.valueOf(match.id));
		} else if (action.equals("archive")) {
			match(c.arg("matchId"), me).archivedBy.add(me.id);
		} else if (action.equals("fetch")) {
			JsonArray list = new JsonArray();
			for (Match match : matches) {
				if (match.users.contains(me.id) && !match.archivedBy.contains(me.id)) {
					list.add(match(match));
				}
			}
			answer.add("matches", list);
		} else {
			throw new StubServer.ApiError(404, "No such endpoint " + c.path, 404);
		}
		return answer;
	}

	private Match match(String id, State.User me) throws StubServer.ApiError {
		for (Match match : matches) {
			if (String.valueOf(match.id).equals(id) && match.users.contains(me.id)) {
				return match;
			}
		}
		throw new StubServer.ApiError(404, "No such match", 404);
	}

	private JsonObject match(Match match) {
		Map<String, Float> results = state.matchScores.get(match.id);
		JsonArray users = new JsonArray();
		boolean allPlayed = true;
		for (String id : new LinkedHashSet<String>(match.users)) {
			JsonObject user = CoreApi.details(state.users.get(id));
			Float score = results == null ? null : results.get(id);
			allPlayed &= score != null;
			user.addProperty("status", score == null ? "0" : "1");
			user.addProperty("finalScore", score == null ? 0f : score);
			users.add(user);
		}
		JsonObject json = new JsonObject();
		json.addProperty("id", match.id);
		json.addProperty("tournamentId", String.valueOf(match.tournamentId));
		json.addProperty("creatorUserId", match.creator);
		json.addProperty("status", allPlayed && match.users.size() > 1 ? "1" : "0");
		json.addProperty("timeCreated", String.valueOf(match.created));
		json.addProperty("expirationTime", String.valueOf(match.created + MATCH_SECONDS));
		json.add("users", users);
		return json;
	}

	private State.User user(StubServer.Call c, String argument) throws StubServer.ApiError {
		return user(c.arg(argument));
	}

	private State.User user(String id) throws StubServer.ApiError {
		State.User user = id == null ? null : state.users.get(id);
		if (user == null) {
			throw new StubServer.ApiError(404, "No such user", 404);
		}
		return user;
	}
}
