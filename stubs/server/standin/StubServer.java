package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not the real service: one in-process HTTP server on loopback that plays the game
 * backend (under /v3/), the long-poll push server (under /cain) and the analytics endpoint
 * (/analyze) for the tests and the example. Every answer is computed from the in-memory
 * {@link State} that earlier requests built. Each area adds its endpoints with {@link #on}. A GET
 * of an image URL that it handed out answers the uploaded bytes kept in {@link State#files} or
 * the stock avatar that {@link CoreApi} generates.
 * {@link #start()} points the SDK at it through the system properties np.api.url, np.cain.url
 * and np.analyze.url.
 */
public final class StubServer {

	/** One endpoint: gets the call, returns the JSON answer or throws an ApiError. */
	public interface Endpoint {
		JsonObject handle(Call call) throws ApiError;
	}

	/** A non-2xx answer with the body {message, errorCode} that the SDK reads. */
	public static final class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final int errorCode;

		public ApiError(int status, String message, int errorCode) {
			super(message);
			this.status = status;
			this.errorCode = errorCode;
		}
	}

	/** What the SDK sent: the JSON body, its "arguments" and any multipart file parts. */
	public final class Call {
		public final String path;
		public final JsonObject body;
		public final JsonObject args;
		public final Map<String, byte[]> files;

		Call(String path, JsonObject body, Map<String, byte[]> files) {
			this.path = path;
			this.body = body;
			this.args = body.has("arguments") && body.get("arguments").isJsonObject()
					? body.getAsJsonObject("arguments") : new JsonObject();
			this.files = files;
		}

		/** The argument as a string, or null when it was not sent. */
		public String arg(String name) {
			return args.has(name) && !args.get(name).isJsonNull() ? args.get(name).getAsString() : null;
		}

		/** The signed-in user of the call's session; a missing or stale session answers 401. */
		public State.User user() throws ApiError {
			JsonObject session = body.getAsJsonObject("session");
			State.User user = session == null ? null
					: state.userForSession(session.get("userId").getAsString(), session.get("sessionToken").getAsString());
			if (user == null) {
				throw new ApiError(401, "Session is not valid", 401);
			}
			return user;
		}
	}

	public final State state = new State();
	private final HttpServer http;
	private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();

	private StubServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
	}

	/** Starts a server with every area's endpoints and points the SDK's three URLs at it. */
	public static StubServer start() throws IOException {
		StubServer server = new StubServer();
		PushApi.register(server);
		server.http.start();
		CoreApi.register(server);
		TablerApi.register(server);
		SocialApi.register(server);
		String base = "http://127.0.0.1:" + server.getPort();
		System.setProperty("np.api.url", base + "/v3/");
		System.setProperty("np.cain.url", base + "/cain");
		System.setProperty("np.analyze.url", base + "/analyze");
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Adds the endpoint for a path such as "/v3/user/me". */
	public void on(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	private void serve(HttpExchange exchange) throws IOException {
		byte[] file;
		synchronized (state) {
			file = state.files.get(exchange.getRequestURI().getPath());
		}
		if (file == null) {
			file = CoreApi.stockAvatar(exchange.getRequestURI().getPath());
		}
		if (file != null && "GET".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
			exchange.getResponseBody().close();
			return;
		}
		int status = 200;
		JsonObject answer;
		try {
			Endpoint endpoint = endpoints.get(exchange.getRequestURI().getPath());
			if (endpoint == null) {
				throw new ApiError(404, "No such endpoint " + exchange.getRequestURI().getPath(), 404);
			}
			answer = endpoint.handle(read(exchange));
		} catch (ApiError e) {
			status = e.status;
			answer = new JsonObject();
			answer.addProperty("message", e.getMessage());
			answer.addProperty("errorCode", e.errorCode);
		} catch (RuntimeException e) {
			status = 400;
			answer = new JsonObject();
			answer.addProperty("message", "Bad request: " + e);
			answer.addProperty("errorCode", 400);
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private Call read(HttpExchange exchange) throws IOException {
		byte[] raw = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		String json;
		if (type != null && type.startsWith("multipart/form-data")) {
			Map<String, byte[]> parts = Multipart.parse(raw, type.substring(type.indexOf("boundary=") + 9));
			byte[] jsonPart = parts.remove(Multipart.JSON_PART);
			json = jsonPart == null ? "{}" : new String(jsonPart, StandardCharsets.UTF_8);
			files.putAll(parts);
		} else {
			json = raw.length == 0 ? "{}" : new String(raw, StandardCharsets.UTF_8);
		}
		JsonObject body = JsonParser.parseString(json).getAsJsonObject();
		return new Call(exchange.getRequestURI().getPath(), body, files);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) != -1;) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}
}
