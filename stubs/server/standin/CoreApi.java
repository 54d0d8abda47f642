/*
 * Registers handlers for the device, account, profile, client-string, city, leaderboard, log and
 * analytics paths on a StubServer. The handlers build their JSON answers from the shared State,
 * mostly under its lock, and report failures by throwing StubServer.ApiError with a status,
 * message and code. The stock avatar images are not stored; they are generated on request as
 * solid-colour PNGs.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * STAND-IN endpoints of the core services (device, account, profile, strings, leaderboard, logs)
 * and the analytics sink. Answers are computed from {@link State}. The stock avatars are small
 * images of one colour each, generated here.
 */
final class CoreApi {

	/** The stock avatars the backend offers (ids 1..STOCK_AVATARS), each a PNG of its own colour. */
	private static final int STOCK_AVATARS = 4;
	/** The side of a stock avatar image, in pixels. */
	private static final int AVATAR_SIZE = 64;

	private CoreApi() {
	}

	static void register(final StubServer s) {
		final State state = s.state;
		final String base = "http://127.0.0.1:" + s.getPort();

		s.on("/v3/device/awake", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) {
				JsonObject device = call.body.getAsJsonObject("device");
				String deviceId = device != null && device.has("deviceId") ? device.get("deviceId").getAsString() : null;
				synchronized (state) {
					if (deviceId == null || !state.devices.contains(deviceId)) {
						deviceId = "dev" + state.newId();
						state.devices.add(deviceId);
					}
				}
				JsonObject answer = new JsonObject();
				answer.addProperty("deviceId", deviceId);
				answer.addProperty("performAutoRegister", 1);
				return answer;
			}
		});
		s.on("/v3/user/register", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) {
				return session(state.newUser());
			}
		});
		s.on("/v3/user/settings", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				State.User user = call.user();
				String identifier = call.body.getAsJsonObject("app").has("identifier")
						? call.body.getAsJsonObject("app").get("identifier").getAsString() : "";
				synchronized (state) {
					if (!state.games.containsKey(identifier)) {
						state.games.put(identifier, state.newId());
					}
					JsonObject settings = new JsonObject();
					settings.add("userDetails", details(user));
					JsonObject game = new JsonObject();
					game.addProperty("gameId", state.games.get(identifier));
					game.addProperty("name", identifier);
					game.addProperty("storeUrl", "market://details?id=" + identifier);
					game.add("tournaments", state.tournaments.deepCopy());
					settings.add("gameDetails", game);
					settings.add("screenshot", object("format", "JPEG", "quality", 0.8f, "forceKHR", 0));
					settings.add("avatar", object("format", "JPEG", "quality", 0.8f));
					settings.add("tabler", object("tcpConnectionTimeout", 10f, "tcpReadTimeout", 30f, "tcpHeartbeatInterval", 5f));
					JsonObject screens = new JsonObject();
					JsonArray flags = new JsonArray();
					flags.add(object("key", "1", "text", "Offensive name or picture"));
					flags.add(object("key", "2", "text", "Cheating"));
					screens.add("flagOpponent", object("flagOptions", flags));
					screens.add("inGameMoments", object("maxScreenshots", 5, "intervalBetweenScreenshots", 10, "firstScreenshotTime", 5));
					screens.add("leaderboard", object("maxTopPlayers", 10, "maxSurroundingPlayers", 5));
					screens.add("global", object("showXPIndicator", 1, "emailValidationPattern", "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"));
					settings.add("screenSettings", screens);
					return settings;
				}
			}
		});
		s.on("/v3/user/me", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				return object("userDetails", details(call.user()));
			}
		});
		s.on("/v3/user/query", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				call.user();
				State.User other;
				synchronized (state) {
					other = state.users.get(call.arg("queryUserId"));
				}
				if (other == null) {
					throw new StubServer.ApiError(404, "No such user", 404);
				}
				return object("userDetails", details(other));
			}
		});
		s.on("/v3/user/update", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				State.User user = call.user();
				synchronized (state) {
					user.name = call.arg("name");
					user.motto = call.arg("motto");
					user.birthday = call.arg("birthday");
					user.gender = call.args.has("gender") ? call.args.get("gender").getAsInt() : 0;
					user.city = call.arg("city");
					user.countryCode = call.arg("countryCode");
					String avatarId = call.arg("nextpeerAvatarId");
					if (avatarId != null) {
						user.imageUrl = base + "/avatars/" + avatarId + ".png";
					}
					byte[] upload = call.files.get("customAvatar");
					if (upload != null) {
						String path = "/files/avatar-" + user.id + "-" + state.newId() + ".img";
						state.files.put(path, upload);
						user.imageUrl = base + path;
					}
					return object("imageUrl", user.imageUrl);
				}
			}
		});
		s.on("/v3/user/list-avatars", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				call.user();
				JsonArray avatars = new JsonArray();
				for (int id = 1; id <= STOCK_AVATARS; id++) {
					avatars.add(object("id", String.valueOf(id), "url", base + "/avatars/" + id + ".png"));
				}
				return object("avatars", avatars);
			}
		});
		s.on("/v3/login/signup", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				State.User user = call.user();
				String email = call.arg("email");
				String password = call.arg("password");
				if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
					throw new StubServer.ApiError(400, "E-mail and password are required", 1001);
				}
				synchronized (state) {
					if (state.userByEmail(email) != null) {
						throw new StubServer.ApiError(409, "This e-mail is already registered", 1);
					}
					user.email = email;
					user.password = password;
				}
				return new JsonObject();
			}
		});
		s.on("/v3/login/signin", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				synchronized (state) {
					State.User user = state.userByEmail(call.arg("email"));
					if (user == null || !user.password.equals(call.arg("password"))) {
						throw new StubServer.ApiError(403, "Wrong e-mail or password", 1003);
					}
					user.sessionToken = java.util.UUID.randomUUID().toString();
					return session(user);
				}
			}
		});
		s.on("/v3/login/signout", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) {
				// Never 401: the SDK signs out again on an authorization failure.
				try {
					State.User user = call.user();
					synchronized (state) {
						user.sessionToken = null;
					}
				} catch (StubServer.ApiError e) {
					// Already signed out
				}
				return new JsonObject();
			}
		});
		s.on("/v3/login/reset", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				if (state.userByEmail(call.arg("email")) == null) {
					throw new StubServer.ApiError(404, "No account uses this e-mail", 1004);
				}
				return new JsonObject();
			}
		});
		s.on("/v3/misc/get-client-strings", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) {
				String since = call.arg("cacheTime");
				long cacheTime = since == null ? 0 : Long.parseLong(since);
				JsonObject answer = new JsonObject();
				synchronized (state) {
					// Only what changed after the client's copy is sent again.
					JsonObject strings = new JsonObject();
					JsonObject countries = new JsonObject();
					if (state.stringsChangedAt > cacheTime) {
						for (Map.Entry<String, String> entry : state.clientStrings.entrySet()) {
							strings.addProperty(entry.getKey(), entry.getValue());
						}
						for (Map.Entry<String, String> entry : state.countries.entrySet()) {
							countries.addProperty(entry.getKey(), entry.getValue());
						}
					}
					answer.add("strings", strings);
					answer.add("countries", countries);
				}
				answer.addProperty("currentTime", String.valueOf(System.currentTimeMillis()));
				return answer;
			}
		});
		s.on("/v3/misc/get-city", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) {
				// The cities the players of that country entered, matching the typed prefix.
				String country = call.arg("countryCode");
				String prefix = call.arg("cityPrefix") == null ? "" : call.arg("cityPrefix").toLowerCase();
				TreeSet<String> cities = new TreeSet<String>();
				synchronized (state) {
					for (State.User user : state.users.values()) {
						if (user.city != null && user.city.toLowerCase().startsWith(prefix)
								&& country != null && country.equalsIgnoreCase(user.countryCode)) {
							cities.add(user.city);
						}
					}
				}
				JsonArray list = new JsonArray();
				for (String city : cities) {
					list.add(city);
				}
				return object("cities", list);
			}
		});
		s.on("/v3/leaderboard/fetch", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				State.User me = call.user();
				int amount = call.args.get("amount").getAsInt();
				int section = call.args.get("section").getAsInt();
				List<Map.Entry<String, Float>> ranked;
				synchronized (state) {
					Map<String, Float> board = state.scores.get(call.args.get("tournamentId").getAsInt());
					ranked = new ArrayList<Map.Entry<String, Float>>(board == null
							? Collections.<String, Float>emptyMap().entrySet() : board.entrySet());
				}
				Collections.sort(ranked, new Comparator<Map.Entry<String, Float>>() {
					@Override
					public int compare(Map.Entry<String, Float> a, Map.Entry<String, Float> b) {
						return Float.compare(b.getValue(), a.getValue());
					}
				});
				// Range: 0 top, 1 bottom, 2 around the asking user.
				int from = 0;
				if (section == 1) {
					from = Math.max(0, ranked.size() - amount);
				} else if (section == 2) {
					int mine = 0;
					for (int i = 0; i < ranked.size(); i++) {
						if (ranked.get(i).getKey().equals(me.id)) {
							mine = i;
						}
					}
					from = Math.max(0, Math.min(mine - amount / 2, ranked.size() - amount));
				}
				JsonArray entries = new JsonArray();
				synchronized (state) {
					for (int i = from; i < Math.min(ranked.size(), from + amount); i++) {
						State.User user = state.users.get(ranked.get(i).getKey());
						entries.add(object("userId", ranked.get(i).getKey(), "userName", user == null ? "" : user.name,
								"imageUrl", user == null ? "" : user.imageUrl, "score", ranked.get(i).getValue(), "position", i + 1));
					}
				}
				return object("entries", entries);
			}
		});
		StubServer.Endpoint log = new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) {
				JsonObject entry = call.args.deepCopy();
				entry.addProperty("path", call.path);
				synchronized (state) {
					state.logs.add(entry);
				}
				return new JsonObject();
			}
		};
		s.on("/v3/log/launch-nextpeer", log);
		s.on("/v3/log/failed-screenshot", log);
		s.on("/analyze", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) {
				synchronized (state) {
					state.analytics.add(call.body);
				}
				return new JsonObject();
			}
		});
	}

	private static JsonObject session(State.User user) {
		return object("userId", user.id, "sessionToken", user.sessionToken);
	}

	/** The userDetails object of the profile JSON. */
	static JsonObject details(State.User user) {
		JsonObject details = object("userId", user.id, "name", user.name, "motto", user.motto, "gender", String.valueOf(user.gender),
				"city", user.city, "countryCode", user.countryCode, "imageUrl", user.imageUrl, "searchCode", "NP" + user.id,
				"level", 1, "gameExperience", 0, "totalExperience", 0, "buddiesCount", user.buddies.size());
		if (user.birthday != null) {
			details.addProperty("birthday", user.birthday);
		}
		return details;
	}

	/** The image of the stock avatar at the URL path, or null for any other path. */
	static byte[] stockAvatar(String path) {
		for (int id = 1; id <= STOCK_AVATARS; id++) {
			if (path.equals("/avatars/" + id + ".png")) {
				return solidPng(Color.HSBtoRGB(id / (float) STOCK_AVATARS, 0.6f, 0.9f));
			}
		}
		return null;
	}

	/** A square PNG of the one colour. */
	private static byte[] solidPng(int rgb) {
		BufferedImage image = new BufferedImage(AVATAR_SIZE, AVATAR_SIZE, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < AVATAR_SIZE; x++) {
			for (int y = 0; y < AVATAR_SIZE; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return png.toByteArray();
	}

	/** A JSON object from name/value pairs (strings, numbers, booleans or JSON elements). */
	static JsonObject object(Object... pairs) {
		JsonObject object = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			String name = (String) pairs[i];
			Object value = pairs[i + 1];
			if (value instanceof com.google.gson.JsonElement) {
				object.add(name, (com.google.gson.JsonElement) value);
			} else if (value instanceof Number) {
				object.addProperty(name, (Number) value);
			} else if (value instanceof Boolean) {
				object.addProperty(name, (Boolean) value);
			} else {
				object.addProperty(name, value == null ? null : value.toString());
			}
		}
		return object;
	}
}
