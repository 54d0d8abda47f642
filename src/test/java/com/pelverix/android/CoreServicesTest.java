/*
 * Runs the core services' jobs end to end against a StubServer, reading results both from the
 * managers and from the server's recorded state. Each test starts the services through
 * TestServices.start and then drives one manager: registration, sign-up and sign-in, password
 * reset, profile refresh and update, strings, city lookup, leaderboards, analytics, or an
 * unauthorized answer. An Events subscriber on the EventBus records the events the services post,
 * and await polls an AtomicReference until a callback fills it. me() reads the server's record for
 * the user id that AccountManager holds, so it only works once registration has given
 * AccountManager that id.
 */
package com.pelverix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.SecurePreferences;
import com.pelverix.android.common.util.DateFormatter;
import com.pelverix.android.events.AuthorizationFailureEvent;
import com.pelverix.android.events.LogoutEvent;
import com.pelverix.android.events.ProfileChangedEvent;
import com.pelverix.android.leaderboard.LeaderboardItem;
import com.pelverix.android.leaderboard.LeaderboardManager;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.State;
import standin.StubServer;

/**
 * The core services' jobs through the managers as the facade creates them, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {

	/** Records the events the core services post. */
	public static final class Events {
		/**
		 * Every event received, in arrival order; has() scans this list.
		 */
		public final List<Object> received = new ArrayList<Object>();

		/**
		 * There is one handler per event type the tests look for, and each handler only records
		 * its event.
		 */
		public void onEvent(AuthorizationFailureEvent event) {
			received.add(event);
		}

		public void onEvent(LogoutEvent event) {
			received.add(event);
		}

		public void onEvent(ProfileChangedEvent event) {
			received.add(event);
		}

		/**
		 * True if any recorded event is of the given type; isInstance also matches subclasses.
		 */
		boolean has(Class<?> type) {
			for (Object event : received) {
				if (type.isInstance(event)) {
					return true;
				}
			}
			return false;
		}
	}

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		// A new server per test, so recorded users, files and scores start empty.
		server = StubServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The server's record for the current user, which exists only once registration has given
	 * AccountManager a user id.
	 */
	private State.User me() {
		return server.state.users.get(AccountManager.getInstance().getUserId());
	}

	/**
	 * Polls until the reference is set, whatever the type of the callback's result.
	 */
	private static void await(final AtomicReference<?> result) {
		TestServices.await("a callback", new TestServices.Check() {
			@Override
			public boolean done() {
				return result.get() != null;
			}
		});
	}

	/**
	 * Refreshes settings with true as the first argument and fails the test unless the refresh
	 * succeeds. It then returns the profile the manager now holds.
	 */
	private static NPUserProfile refreshedProfile() {
		final AtomicReference<String> result = new AtomicReference<String>();
		UserProfileManager.getInstance().refreshSettings(true, new UserProfileManager.FetchCallback() {
			@Override
			public void onSuccess() {
				result.set("ok");
			}

			@Override
			public void onFailure() {
				result.set("failed");
			}
		});
		await(result);
		assertEquals("ok", result.get());
		return UserProfileManager.getInstance().getUserProfile();
	}

	@Test
	public void deviceRegistersAndGetsIds() {
		// Registration alone: the device gets an id and a user with a session token, but nobody is
		// signed in.
		TestServices.start();

		final String deviceId = SecurePreferences.getInstance().getStoredDeviceId();
		// The stored device id is one the server registered.
		assertTrue(server.state.devices.contains(deviceId));
		assertTrue(server.state.users.containsKey(AccountManager.getInstance().getUserId()));
		// The session token saved on the device matches the one the server issued.
		assertEquals(me().sessionToken, SecurePreferences.getInstance().getSessionToken());
		// Holding credentials is not the same as being logged in.
		assertFalse(AccountManager.isLoggedIn());
	}

	@Test
	public void signUpSignOutThenSignInWithTheSameEmail() {
		TestServices.start();
		final Events events = new Events();
		EventBus.getDefault().register(events);
		// Kept so the test can check that signing in later returns to the same user.
		final String userId = AccountManager.getInstance().getUserId();

		// Sign-up records the email on the server for the current user and logs in.
		assertEquals("ok", TestServices.signUp("ann@example.com", "secret1"));
		assertEquals("ann@example.com", me().email);
		assertTrue(AccountManager.isLoggedIn());

		final AtomicReference<String> signOut = new AtomicReference<String>();
		AccountManager.getInstance().signOut(new AccountManager.SignOutCallback() {
			@Override
			public void onSuccess() {
				signOut.set("ok");
			}
		});
		await(signOut);
		// Sign-out drops the credentials entirely and posts a LogoutEvent.
		assertFalse(AccountManager.getInstance().hasCredentials());
		assertFalse(AccountManager.isLoggedIn());
		assertTrue(events.has(LogoutEvent.class));

		// A wrong password fails with the server's message and leaves no credentials.
		assertEquals("Wrong e-mail or password", signIn("ann@example.com", "wrong"));
		assertFalse(AccountManager.getInstance().hasCredentials());
		assertEquals("ok", signIn("ann@example.com", "secret1"));
		// Signing in with the right password restores the user id held before sign-out.
		assertEquals(userId, AccountManager.getInstance().getUserId());
		assertTrue(AccountManager.isLoggedIn());
	}

	private static String signIn(String email, String password) {
		final AtomicReference<String> result = new AtomicReference<String>();
		AccountManager.getInstance().signIn(email, password, new AccountManager.SignInCallback() {
			@Override
			public void onSuccess() {
				result.set("ok");
			}

			@Override
			public void onFailure(String userMessage) {
				// String.valueOf turns a null message into "null", so the result is never left
				// null and await always ends.
				result.set(String.valueOf(userMessage));
			}
		});
		await(result);
		return result.get();
	}

	@Test
	public void forgotPasswordIsAcceptedForAKnownEmailOnly() {
		TestServices.start();
		// Gives the registered user an email so the reset below can match it.
		me().email = "bob@example.com";
		me().password = "pw";

		// Only the known email is accepted; the unknown one gets the server's message back.
		assertEquals("ok", resetPassword("bob@example.com"));
		assertEquals("No account uses this e-mail", resetPassword("nobody@example.com"));
	}

	private static String resetPassword(String email) {
		final AtomicReference<String> result = new AtomicReference<String>();
		AccountManager.getInstance().resetPassword(email, new AccountManager.PasswordResetCallback() {
			@Override
			public void onSuccess() {
				result.set("ok");
			}

			@Override
			public void onFailure(String userMessage) {
				result.set(String.valueOf(userMessage));
			}
		});
		await(result);
		return result.get();
	}

	@Test
	public void profileRefreshAndUpdateWithAnAvatarFile() throws Exception {
		final Context context = TestServices.start();
		final Events events = new Events();
		EventBus.getDefault().register(events);

		// A forced refresh returns the registered user's own profile.
		final NPUserProfile profile = refreshedProfile();
		assertEquals(me().id, profile.userDetails.userId);
		// Not signed in: the default name comes from the strings
		assertEquals("Guest", profile.userDetails.name);

		// A five-byte avatar file whose bytes must arrive unchanged on the server.
		final File avatar = new File(context.getCacheDir(), "avatar.jpg");
		final byte[] picture = { 1, 2, 3, 4, 5 };
		final FileOutputStream out = new FileOutputStream(avatar);
		out.write(picture);
		out.close();
		// Edits the fetched details in place, then sends them back together with the file.
		final NPUserProfile.UserDetails details = profile.userDetails;
		details.name = "Carol";
		details.birthday = DateFormatter.parse("1990-04-12");
		details.countryCode = "FR";
		details.city = "Lyon";
		details.gender = NPUserProfile.NPUserGender.FEMALE;
		final AtomicReference<String> result = new AtomicReference<String>();
		UserProfileManager.getInstance().updateUserProfile(details, avatar, null, new UserProfileManager.ProfileUpdateCallback() {
			@Override
			public void onSuccess(NPUserProfile.UserDetails userDetails) {
				result.set("ok");
			}

			@Override
			public void onFailure() {
				result.set("failed");
			}
		});
		await(result);
		assertEquals("ok", result.get());
		// A successful update posts ProfileChangedEvent.
		assertTrue(events.has(ProfileChangedEvent.class));

		final State.User user = me();
		assertEquals("Carol", user.name);
		assertEquals("1990-04-12", user.birthday);
		assertEquals("FR", user.countryCode);
		// FEMALE is stored on the server as gender 2.
		assertEquals(2, user.gender);
		// Exactly one file was uploaded, and it holds the picture's bytes.
		assertEquals(1, server.state.files.size());
		assertArrayEquals(picture, server.state.files.values().iterator().next());
		// The local profile takes the image URL that the server assigned.
		assertEquals(user.imageUrl, UserProfileManager.getInstance().getUserProfile().userDetails.imageUrl);

		// A second refresh reads the saved values back from the server, with the birthday
		// surviving the round trip through DateFormatter.
		final NPUserProfile.UserDetails fetched = refreshedProfile().userDetails;
		assertEquals("Lyon", fetched.city);
		assertEquals("1990-04-12", DateFormatter.format(fetched.birthday));
		assertEquals(NPUserProfile.NPUserGender.FEMALE, fetched.gender);
	}

	@Test
	public void stringsAndCountriesAreDownloadedOverTheBaseline() {
		// Server strings are set before start: one replaces the default user name and one exists
		// only on the server.
		server.state.clientStrings.put("np__string_service_default_user_name_key", "Player");
		server.state.clientStrings.put("np__test_server_only_key", "From the server");
		server.state.countries.put("NZ", "New Zealand");
		final Context context = TestServices.start();
		// Strings arrive after start returns; the NZ country showing up marks the download as
		// applied.
		TestServices.await("the strings", new TestServices.Check() {
			@Override
			public boolean done() {
				return StringService.getInstance().getCountries().containsKey("NZ");
			}
		});

		final StringService strings = StringService.getInstance();
		// The server's value replaces the default "Guest" seen in the profile test.
		assertEquals("Player", strings.getString("np__string_service_default_user_name_key"));
		assertEquals("From the server", strings.getString("np__test_server_only_key"));
		// US is not among the server's countries, so its name comes from the local baseline.
		assertEquals("United States", strings.getCountries().get("US").getName());
		assertEquals("NZ", strings.getCountries().get("NZ").getCode());
		// The download is cached to np__strings.json, and its cache time is no longer "0".
		assertTrue(new File(context.getFilesDir(), "np__strings.json").exists());
		assertFalse("0".equals(SecurePreferences.getInstance().getStringsCacheTime()));
	}

	/**
	 * Adds another server user with the given city and country.
	 */
	private void inCity(String city, String countryCode) {
		final State.User user = server.state.newUser();
		user.city = city;
		user.countryCode = countryCode;
	}

	@Test
	public void cityLookupFindsTheCitiesPlayersEntered() {
		TestServices.start();
		// Three other players plus the current one; only US cities starting with "Spr" should
		// match.
		inCity("Springfield", "US");
		inCity("Boston", "US");
		inCity("Springe", "DE");
		me().city = "Spring Lake";
		me().countryCode = "US";

		final AtomicReference<List<String>> cities = new AtomicReference<List<String>>();
		StringService.getInstance().fetchCities("US", "Spr", new StringService.CitiesCallback() {
			@Override
			public void onCitiesLoaded(List<String> found) {
				cities.set(found);
			}
		});
		await(cities);
		// Springe is in DE and Boston lacks the prefix, which leaves the two US cities starting
		// with "Spr".
		assertEquals(Arrays.asList("Spring Lake", "Springfield"), cities.get());
	}

	@Test
	public void leaderboardFetchReturnsTheScoresTheStandInHolds() {
		TestServices.start();
		// The game id comes from the refreshed profile's game details.
		final int gameId = refreshedProfile().gameDetails.gameId;
		final State.User ann = server.state.newUser();
		ann.name = "Ann";
		final State.User bob = server.state.newUser();
		bob.name = "Bob";
		// With scores of 50, 80 and 65, the top two are Bob with 80, then the current user with
		// 65.
		server.state.recordScore(gameId, null, ann.id, 50);
		server.state.recordScore(gameId, null, bob.id, 80);
		server.state.recordScore(gameId, null, me().id, 65);

		final AtomicReference<List<LeaderboardItem>> entries = new AtomicReference<List<LeaderboardItem>>();
		// Asks for the all-time top of the board, limited to 2 entries.
		LeaderboardManager.getInstance().fetchLeaderboard(gameId, LeaderboardManager.Period.ALL_TIME,
				LeaderboardManager.Range.TOP, 2, new LeaderboardManager.Callback() {
			@Override
			public void onLoaded(List<LeaderboardItem> loaded) {
				entries.set(loaded);
			}
		});
		await(entries);
		assertEquals(2, entries.get().size());
		assertEquals("Bob", entries.get().get(0).getUserName());
		assertEquals(80f, entries.get().get(0).getScore(), 0f);
		assertEquals(me().id, entries.get().get(1).getUserId());
		// Positions count from 1, so second place reads 2.
		assertEquals(2, entries.get().get(1).getPosition());
	}

	@Test
	public void analyticsFlushArrivesAtTheSink() {
		final Context context = TestServices.start();
		// Three events go in through three entry points, then a flush sends them as a batch.
		Analytics.trackEvent("NPA_TEST_TRACKED");
		Analytics.logEvent("NPA_TEST_LOGGED");
		Analytics.track("NPA_TEST_TRACK");
		Analytics.flush();

		TestServices.await("the analytics batch", new TestServices.Check() {
			@Override
			public boolean done() {
				// The check holds server.state's lock while it reads the analytics list.
				synchronized (server.state) {
					return !server.state.analytics.isEmpty();
				}
			}
		});
		// The first batch must carry the app's package name and all three events.
		final JsonObject batch = server.state.analytics.get(0);
		assertEquals(context.getPackageName(), batch.get("app").getAsString());
		final List<String> names = new ArrayList<String>();
		final JsonArray events = batch.getAsJsonArray("events");
		for (int i = 0; i < events.size(); i++) {
			names.add(events.get(i).getAsJsonObject().get("name").getAsString());
		}
		assertTrue(names.containsAll(Arrays.asList("NPA_TEST_TRACKED", "NPA_TEST_LOGGED", "NPA_TEST_TRACK")));
		// The last event carries the current user's id and the device's id.
		final JsonObject last = events.get(events.size() - 1).getAsJsonObject();
		assertEquals(me().id, last.get("userId").getAsString());
		assertEquals(SecurePreferences.getInstance().getStoredDeviceId(), last.get("deviceId").getAsString());
	}

	@Test
	public void anUnauthorizedAnswerSignsOutAndPostsTheEvent() {
		TestServices.start();
		final Events events = new Events();
		EventBus.getDefault().register(events);
		// Replacing the server's token leaves the device holding a stale one, so the next
		// authorized call is refused.
		me().sessionToken = "stale";

		// The callback is null because the test watches the posted events instead.
		UserProfileManager.getInstance().refreshSettings(true, null);
		TestServices.await("the authorization failure", new TestServices.Check() {
			@Override
			public boolean done() {
				return events.has(AuthorizationFailureEvent.class);
			}
		});
		// The failure clears the credentials and the stored session token, and it also posts a
		// LogoutEvent.
		assertFalse(AccountManager.getInstance().hasCredentials());
		assertNull(SecurePreferences.getInstance().getSessionToken());
		assertTrue(events.has(LogoutEvent.class));
	}
}
