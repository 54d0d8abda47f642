/*
 * Checks rules and error paths of the core services against a StubServer that is started fresh
 * before each test and stopped after it. The tests post session events to subscribers that
 * acknowledge in different ways, parse JSON answers into maps, watch the provider-ready event, cut
 * the network, update profiles and make the device-awake call fail once. Asynchronous results land
 * in AtomicReferences that stay null until a callback fires, and TestServices.await polls them
 * until they are set. The server's recorded state and the endpoints' own counters show what
 * actually reached the server.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.common.DeviceAndAppInfo;
import com.pelverix.android.events.SessionEvent;
import com.pelverix.android.events.WebServiceProviderReadyEvent;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.JsonParseException;
import com.pelverix.android.http.JsonResponse;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StubServer;

/**
 * Rules and error paths the core services' jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	/** Session subscribers acknowledging the way the tree's subscribers do. */
	public static final class Handled {
		/**
		 * Acknowledges twice on one callback. The test counts three allowances for three
		 * subscribers, so the repeated onHandled must not add a second allowance.
		 */
		public void onEvent(SessionEvent event) {
			final SessionEvent.Callback callback = event.getCallback();
			callback.onHandled();
			callback.onHandled();
		}
	}

	public static final class Completed {
		/**
		 * Acknowledges through the event's completion object instead of its callback.
		 */
		public void onEvent(SessionEvent event) {
			event.getCompletion().complete();
		}
	}

	public static final class CompletedCallback {
		/**
		 * Acknowledges through the completion callback, the third form the test covers.
		 */
		public void onEvent(SessionEvent event) {
			event.getCompletionCallback().onCompleted();
		}
	}

	public static final class Ready {
		/**
		 * Number of provider-ready events delivered to this subscriber; the test expects exactly
		 * one.
		 */
		int count;

		public void onEvent(WebServiceProviderReadyEvent event) {
			count++;
		}
	}

	/** Records the outcome of a request. */
	static final class Outcome extends ResponseCallback {
		/**
		 * Stays null until one of the callbacks runs, and await polls for exactly that.
		 */
		final AtomicReference<String> result = new AtomicReference<String>();

		@Override
		public void onSuccess(JsonData content) {
			result.set("ok");
		}

		@Override
		public void onFailure(Throwable cause, String message, Integer errorCode) {
			// The message is kept in the result, so a failure that carries no message reads
			// "failed: null".
			result.set("failed: " + message);
		}

		String await() {
			// Blocks until either callback has run, then returns "ok" or "failed: " followed by
			// the message.
			TestServices.await("the request", new TestServices.Check() {
				@Override
				public boolean done() {
					return result.get() != null;
				}
			});
			return result.get();
		}
	}

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		// A new server per test keeps one test's endpoints and recorded state out of the next
		// test.
		server = StubServer.start();
	}

	@After
	public void stopServer() {
		// Runs after every test, whether it passes or fails, so the server never outlives its
		// test.
		server.stop();
	}

	@Test
	public void everySessionAckFormReachesTheCloseListenerOncePerSubscriber() {
		// Resetting EventBus first keeps subscribers registered by other tests out of the count
		// below.
		TestServices.reset(EventBus.class);
		EventBus.getDefault().register(new Handled());
		EventBus.getDefault().register(new Completed());
		EventBus.getDefault().register(new CompletedCallback());
		final AtomicInteger allowed = new AtomicInteger();

		// The count is read as soon as post returns, so all three acknowledgements must reach
		// onAllowed during the post itself.
		EventBus.getDefault().post(new SessionEvent(SessionEvent.ActionType.SignOut, new SessionEvent.CloseListener() {
			@Override
			public void onAllowed() {
				allowed.incrementAndGet();
			}
		}));
		// Three subscribers use one acknowledgement form each, giving one allowance apiece for a
		// total of 3; Handled's second onHandled adds nothing.
		assertEquals(3, allowed.get());
	}

	@Test
	public void mapsFromAnswersKeepArraysAndNulls() throws Exception {
		// The answer mixes a number, an array, a null, a nested object and a boolean, so each
		// conversion getMap makes is covered.
		final JsonResponse response = new JsonResponse(new JSONObject(
				"{\"server\":{\"host\":\"127.0.0.1\",\"port\":4000,\"aliases\":[\"a\",\"b\"],\"backup\":null,\"tls\":{\"on\":false}}}"));
		final Map<String, Object> server = response.getMap("server");
		// Numbers come back as strings: 4000 reads as "4000".
		assertEquals("4000", server.get("port"));
		// Arrays become lists of their elements.
		assertEquals(Arrays.asList("a", "b"), server.get("aliases"));
		// A JSON null keeps its key with a null value instead of being dropped.
		assertTrue(server.containsKey("backup"));
		assertNull(server.get("backup"));
		// Nested objects become maps too, and the boolean false becomes the string "false".
		assertEquals("false", ((Map<?, ?>) server.get("tls")).get("on"));
	}

	@Test(expected = JsonParseException.class)
	public void anArrayWhereAMapIsExpectedIsAParseError() throws Exception {
		// "strings" holds an array, so asking for a map must throw JsonParseException.
		new JsonResponse(new JSONObject("{\"strings\":[]}")).getMap("strings");
	}

	@Test
	public void providerReadyReachesAServiceCreatedAfterTheProvider() {
		// Fresh bus, device info and provider, so the init below is the first one in this test.
		TestServices.reset(EventBus.class, DeviceAndAppInfo.class, WebServiceProvider.class);
		final Context context = RuntimeEnvironment.getApplication();
		DeviceAndAppInfo.initialize(context, "test-game-key");
		WebServiceProvider.init(context);
		// Created after the provider in the same pass on the main thread, as the push service manager is
		final Ready ready = new Ready();
		// Registered after init but before the looper runs, so the ready event must still be
		// pending when this subscriber joins.
		EventBus.getDefault().register(ready);
		// Running the main looper's queued work delivers the ready event, and exactly one delivery
		// is expected.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ready.count);
	}

	@Test
	public void withoutAConnectedNetworkARequestFailsAtOnceWithoutReachingTheServer() {
		// Starts the services and returns the application context.
		final Context context = TestServices.start();
		final AtomicInteger calls = new AtomicInteger();
		// Counts every call that reaches the server; the test expects none.
		server.on("/v3/user/list-avatars", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) {
				calls.incrementAndGet();
				return new JsonObject();
			}
		});
		// Marks every network the shadowed ConnectivityManager knows about as disconnected.
		for (NetworkInfo info : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}

		final Outcome outcome = new Outcome();
		WebServiceProvider.getInstance().listAvatars(outcome);
		// The request fails with a null message instead of waiting on the network.
		assertEquals("failed: null", outcome.await());
		// Zero calls shows the failure came before any request was sent.
		assertEquals(0, calls.get());
	}

	/** Updates the player's name and gender, with the avatar file if given; "ok" or "failed". */
	private static String updateProfile(File avatar) {
		// UserDetails is an inner class, so an NPUserProfile instance is needed to create one.
		final NPUserProfile.UserDetails details = new NPUserProfile().new UserDetails();
		details.name = "Dan";
		details.gender = NPUserProfile.NPUserGender.MALE;
		final AtomicReference<String> result = new AtomicReference<String>();
		// avatar may be null, as anUpdateBeforeAnyProfileWasFetchedSucceeds passes it.
		UserProfileManager.getInstance().updateUserProfile(details, avatar, null,
				new UserProfileManager.ProfileUpdateCallback() {
			@Override
			public void onSuccess(NPUserProfile.UserDetails userDetails) {
				result.set("ok");
			}

			@Override
			public void onFailure() {
				result.set("failed");
			}
		});
		// Waits until one of the callbacks has set the result.
		TestServices.await("the update", new TestServices.Check() {
			@Override
			public boolean done() {
				return result.get() != null;
			}
		});
		return result.get();
	}

	@Test
	public void anAvatarFileThatCannotBeReadFailsTheUpdate() {
		final Context context = TestServices.start();
		// The file is never created, so reading it fails and the whole update fails.
		assertEquals("failed", updateProfile(new File(context.getCacheDir(), "missing.jpg")));
		// Nothing was uploaded to the server's file store either.
		assertTrue(server.state.files.isEmpty());
	}

	@Test
	public void anUpdateBeforeAnyProfileWasFetchedSucceeds() {
		TestServices.start();
		// No refreshSettings call comes first, so the update runs with no profile fetched and must
		// still succeed.
		assertEquals("ok", updateProfile(null));
		// The new name reached the server's record for the current user.
		assertEquals("Dan", server.state.users.get(AccountManager.getInstance().getUserId()).name);
	}

	@Test
	public void aFailedDeviceAwakeIsRetried() {
		final AtomicInteger attempts = new AtomicInteger();
		final StubServer.Endpoint awake = new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				// The first call fails with a 503 error; every later call answers with a device
				// id.
				if (attempts.incrementAndGet() == 1) {
					throw new StubServer.ApiError(503, "Try again", 503);
				}
				final JsonObject answer = new JsonObject();
				answer.addProperty("deviceId", "dev-retried");
				return answer;
			}
		};
		server.on("/v3/device/awake", awake);

		// Assertions follow start() directly, so it returns only after registration has finished,
		// which here takes the failed call plus one retry.
		TestServices.start();
		assertEquals(2, attempts.get());
		// Credentials exist, so the retried answer completed registration.
		assertTrue(AccountManager.getInstance().hasCredentials());
	}
}
