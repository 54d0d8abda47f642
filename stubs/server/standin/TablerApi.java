package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * STAND-IN endpoints of {@link StubServer} for real-time play: multiplayer/connect answers the
 * address of the stand-in {@link TablerServer} that this backend starts beside itself.
 */
public final class TablerApi {

	private static final Map<StubServer, TablerServer> SERVERS = new WeakHashMap<StubServer, TablerServer>();

	private TablerApi() {
	}

	static void register(StubServer s) {
		final TablerServer tabler;
		try {
			tabler = new TablerServer(s.state);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		synchronized (SERVERS) {
			SERVERS.put(s, tabler);
		}
		s.on("/v3/multiplayer/connect", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				call.user();
				if (call.arg("tournamentId") == null) {
					throw new StubServer.ApiError(400, "tournamentId is missing", 400);
				}
				JsonObject server = new JsonObject();
				server.addProperty("host", "127.0.0.1");
				server.addProperty("port", tabler.getPort());
				JsonObject answer = new JsonObject();
				answer.add("tablerServer", server);
				return answer;
			}
		});
	}

	/** The tabler server started beside the given backend. */
	public static TablerServer tablerOf(StubServer s) {
		synchronized (SERVERS) {
			return SERVERS.get(s);
		}
	}
}
