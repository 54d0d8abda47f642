package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * STAND-IN, not the real push server: the long-poll endpoints {np.cain.url}/v3/user/fetch and
 * /v3/game/fetch. A fetch of a signed-in user waits up to {@link #HOLD_MS} for the messages queued
 * for that user (see {@link #notifyUser}) and answers {ack, messages: [{payload}]}, where ack counts
 * the messages delivered, starting from the messageAck the client sent.
 */
final class PushApi {

	/** Wire values of the message types (NPPushMessageType.fromString). */
	static final String BUDDY_REQUEST = "buddy_request";
	static final String BUDDY_REQUEST_APPROVED = "buddy_request_approved";
	static final String CHALLENGE_INVITE = "challenge_invite";
	static final String CHALLENGE_OVER = "challenge_over";

	/** How long a fetch is held when nothing is queued. */
	static final long HOLD_MS = 4000;

	private PushApi() {
	}

	static void register(final StubServer s) {
		StubServer.Endpoint fetch = new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				State.User user = call.user();
				String sentAck = call.arg("messageAck");
				List<JsonObject> payloads;
				try {
					payloads = s.state.takePushes(user.id, HOLD_MS);
				} catch (InterruptedException e) {
					throw new StubServer.ApiError(503, "Interrupted", 503);
				}
				JsonArray messages = new JsonArray();
				for (JsonObject payload : payloads) {
					JsonObject message = new JsonObject();
					message.add("payload", payload);
					messages.add(message);
				}
				JsonObject answer = new JsonObject();
				answer.addProperty("ack", (sentAck == null ? 0 : Integer.parseInt(sentAck)) + payloads.size());
				answer.add("messages", messages);
				return answer;
			}
		};
		s.on("/cain/v3/user/fetch", fetch);
		s.on("/cain/v3/game/fetch", fetch);
	}

	/**
	 * Queues for the user a push message of the given type (one of the constants above) with its
	 * text, and the badge of the tab it belongs to: buddies for buddy messages, else challenges.
	 */
	public static void notifyUser(State state, String userId, String messageType, String text) {
		JsonObject push = new JsonObject();
		push.addProperty("messageType", messageType);
		push.addProperty("message", text);
		JsonObject payload = new JsonObject();
		payload.addProperty("type", "1");
		payload.add("push", push);
		state.push(userId, payload);

		JsonObject badge = new JsonObject();
		badge.addProperty("type", "0");
		badge.addProperty("badgeType", messageType.startsWith("buddy") ? "1" : "0");
		state.push(userId, badge);
	}
}
