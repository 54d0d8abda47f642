/*
 * Tests the buddy, game-stream and challenge features by driving the managers against a StubServer
 * whose in-memory State the tests seed and inspect directly. Each test gets a fresh server, reset
 * manager classes and a signed-up user Ann. Manager calls answer through callbacks that fill
 * AtomicReferences, and await blocks until one is set, so each asynchronous step finishes before
 * the next begins. switchTo signs out and back in to act as another user, and server.on replaces
 * an endpoint to force empty or failing answers.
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
import com.pelverix.android.buddy.BuddyInfo;
import com.pelverix.android.buddy.BuddyList;
import com.pelverix.android.buddy.BuddyManager;
import com.pelverix.android.buddy.BuddyManager.BuddyStatus;
import com.pelverix.android.buddy.UserSearchResult;
import com.pelverix.android.challenges.ChallengeCreatedResult;
import com.pelverix.android.challenges.ChallengeEntry;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.challenges.ChallengeResponse;
import com.pelverix.android.challenges.MatchListResponse;
import com.pelverix.android.challenges.MatchManager;
import com.pelverix.android.challenges.NPMatchStatus;
import com.pelverix.android.challenges.NPMatchUserStatus;
import com.pelverix.android.events.LogoutEvent;
import com.pelverix.android.gamestream.FeedStream;
import com.pelverix.android.gamestream.FetchTrigger;
import com.pelverix.android.gamestream.GeneralStream;
import com.pelverix.android.gamestream.MyStream;
import com.pelverix.android.gamestream.Post;
import com.pelverix.android.gamestream.UserStream;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.State;
import standin.StubServer;

/**
 * The social services' jobs (buddies, game stream, challenges) through the managers as the facade
 * creates them, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialServicesTest {

	/**
	 * Created anew in startServices and stopped in stopServer, so no server state carries from one
	 * test to the next.
	 */
	private StubServer server;
	private Context context;

	@Before
	public void startServices() throws Exception {
		server = StubServer.start();
		// The manager and stream classes the tests use are passed to TestServices.reset before the
		// services start, so a test does not see instances left by an earlier one.
		TestServices.reset(MatchManager.class, BuddyManager.class, GeneralStream.class, MyStream.class);
		context = TestServices.start();
		MatchManager.initialize();
		BuddyManager.init();
		// Signing up also signs Ann in, which is what lets me() find her server record through
		// AccountManager's user id.
		assertEquals("ok", TestServices.signUp("ann@example.com", "pw"));
		// Set on the server record so later answers, such as request details and post titles,
		// carry the name "Ann".
		me().name = "Ann";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Looks up whoever is signed in now, so after switchTo it returns the other user's record, not
	 * Ann's.
	 */
	private State.User me() {
		return server.state.users.get(AccountManager.getInstance().getUserId());
	}

	private State.User user(String name) {
		final State.User user = server.state.newUser();
		user.name = name;
		user.email = name.toLowerCase() + "@example.com";
		user.password = "pw";
		return user;
	}

	/**
	 * A null reference means "no answer yet", so every callback here must store a non-null value;
	 * that is why failures store false or a string instead of leaving the reference empty.
	 */
	private static <T> T await(final AtomicReference<T> result) {
		TestServices.await("a callback", new TestServices.Check() {
			@Override
			public boolean done() {
				return result.get() != null;
			}
		});
		return result.get();
	}

	/** Signs out and in as the user with that e-mail, as a player switching accounts does. */
	private static void switchTo(String email) {
		final AtomicReference<String> out = new AtomicReference<String>();
		AccountManager.getInstance().signOut(new AccountManager.SignOutCallback() {
			@Override
			public void onSuccess() {
				out.set("ok");
			}
		});
		// Sign-out must complete before sign-in starts; only onSuccess sets the reference, so a
		// failed sign-out leaves this wait unfinished.
		await(out);
		final AtomicReference<String> in = new AtomicReference<String>();
		AccountManager.getInstance().signIn(email, "pw", new AccountManager.SignInCallback() {
			@Override
			public void onSuccess() {
				in.set("ok");
			}

			@Override
			public void onFailure(String userMessage) {
				// String.valueOf turns a null message into "null", which still ends the wait, and
				// the assertion below then fails showing the message.
				in.set(String.valueOf(userMessage));
			}
		});
		assertEquals("ok", await(in));
	}

	/**
	 * One class implements three callback interfaces, so the same object can be handed to buddy
	 * requests, boolean buddy operations and post creation; success stays null until one of them
	 * fires.
	 */
	private static final class Result implements BuddyManager.ResultCallback, BuddyManager.BooleanCallback, MyStream.PostCallback {
		final AtomicReference<Boolean> success = new AtomicReference<Boolean>();

		@Override
		public void onResult(boolean result) {
			success.set(result);
		}

		@Override
		public void onSuccess() {
			success.set(true);
		}

		@Override
		public void onFailure() {
			success.set(false);
		}

		boolean get() {
			return await(success);
		}
	}

	/**
	 * Forces a refresh, requires it to report success, then returns the list the manager cached
	 * from it.
	 */
	private static BuddyList refreshedBuddies() {
		final Result result = new Result();
		BuddyManager.getInstance().refresh(true, result);
		assertTrue(result.get());
		return BuddyManager.getInstance().getBuddies();
	}

	private static List<String> ids(List<? extends BuddyInfo> infos) {
		final List<String> ids = new ArrayList<String>();
		for (BuddyInfo info : infos) {
			ids.add(info.getUserId());
		}
		return ids;
	}

	@Test
	public void buddyRequestIsSeenApprovedAndUndone() {
		final State.User ann = me();
		final State.User bob = user("Bob");
		final BuddyManager buddies = BuddyManager.getInstance();

		Result sent = new Result();
		buddies.sendBuddyRequest(bob.id, sent);
		assertTrue(sent.get());
		// The request is checked on the server side too: Bob's incoming set holds exactly Ann's
		// id.
		assertEquals(Collections.singleton(ann.id), bob.incoming);
		final AtomicReference<Map<String, BuddyStatus>> statuses = new AtomicReference<Map<String, BuddyStatus>>();
		buddies.getStatuses(Arrays.asList(bob.id), new BuddyManager.StatusMapCallback() {
			@Override
			public void onStatuses(Map<String, BuddyStatus> found) {
				statuses.set(found);
			}
		});
		assertEquals(BuddyStatus.PENDING_OUTGOING_REQUEST, await(statuses).get(bob.id));

		// The buddies reference obtained as Ann is still used after switching, so the same manager
		// instance serves whichever user is signed in.
		switchTo("bob@example.com");
		BuddyList list = refreshedBuddies();
		assertEquals(1, list.incomingRequests.size());
		assertEquals("Ann", list.findIncomingRequest(ann.id).getDetails().getName());
		assertTrue(list.findIncomingRequest(ann.id).getOpenedAt() > 0);
		assertTrue(list.infos.isEmpty());

		final Result approved = new Result();
		buddies.approveRequest(ann.id, approved);
		assertTrue(approved.get());
		// The approval shows in the cached list at once, before any refresh.
		assertEquals(Arrays.asList(ann.id), ids(buddies.getBuddies().infos));
		list = refreshedBuddies();
		assertTrue(list.incomingRequests.isEmpty());
		assertEquals(Arrays.asList(ann.id), ids(list.infos));
		// On Bob's side, as the approver, the entry is not marked approved, while Ann's side sees
		// it marked after her refresh below.
		assertFalse(list.infos.get(0).isApproved());

		switchTo("ann@example.com");
		list = refreshedBuddies();
		assertEquals(Arrays.asList(bob.id), ids(list.infos));
		// Bob approved Ann's request: a new friend for Ann
		assertTrue(list.infos.get(0).isApproved());

		final Result removed = new Result();
		buddies.unbuddy(bob.id, BuddyStatus.APPROVED, removed);
		assertTrue(removed.get());
		assertTrue(buddies.getBuddies().infos.isEmpty());
		// Unbuddying clears both server records as well as the local cache.
		assertTrue(ann.buddies.isEmpty());
		assertTrue(bob.buddies.isEmpty());
	}

	@Test
	public void searchFindsUsersByName() {
		user("Carla");
		user("Carlos");
		user("Dan");
		// Ann is renamed "Carl", which also matches "carl", yet she is absent from the expected
		// result, so the search leaves out the signed-in user; Dan does not match.
		me().name = "Carl";

		final AtomicReference<List<UserSearchResult>> found = new AtomicReference<List<UserSearchResult>>();
		BuddyManager.getInstance().searchUsers("carl", new BuddyManager.SearchResultCallback() {
			@Override
			public void onResults(List<UserSearchResult> results) {
				found.set(results);
			}
		});
		final List<String> names = new ArrayList<String>();
		for (UserSearchResult result : await(found)) {
			names.add(result.getName());
		}
		// The lowercase query matched "Carla" and "Carlos", and they come back in that order.
		assertEquals(Arrays.asList("Carla", "Carlos"), names);
	}

	@Test
	public void aUsersBuddiesAreListedAndAUserCanBeFlagged() {
		final State.User bob = user("Bob");
		final State.User cid = user("Cid");
		// Gives Cid a score of 10 in tournament 1, with no match id, so he counts as having
		// played.
		server.state.recordScore(1, null, cid.id, 10);
		// Bob's buddies are set directly on the server; the result below keeps this order, Ann
		// then Cid.
		bob.buddies.addAll(Arrays.asList(me().id, cid.id));

		final AtomicReference<List<BuddyInfo>> found = new AtomicReference<List<BuddyInfo>>();
		BuddyManager.getInstance().getBuddiesOfUser(bob.id, new BuddyManager.BuddyListCallback() {
			@Override
			public void onBuddies(List<BuddyInfo> list) {
				found.set(list);
			}
		});
		assertEquals(Arrays.asList(me().id, cid.id), ids(await(found)));
		// Cid has played the game, so Cid is a priority buddy
		assertTrue(found.get().get(1).isPriority());
		assertFalse(found.get().get(0).isPriority());

		final Result flagged = new Result();
		BuddyManager.getInstance().flagUser(bob.id, 2, flagged);
		assertTrue(flagged.get());
		// One flag call adds one to Bob's flag count, whatever the second argument passed.
		assertEquals(1, bob.flags);
	}

	@Test
	public void aFailedListRequestReportsFailure() {
		// A first refresh succeeds so that a list is cached; the failing refresh below must then
		// clear it to null rather than keep the old one.
		refreshedBuddies();
		server.on("/v3/buddy/list-sent-requests", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) throws StubServer.ApiError {
				throw new StubServer.ApiError(500, "Lists are down", 500);
			}
		});
		final Result result = new Result();
		BuddyManager.getInstance().refresh(true, result);
		assertFalse(result.get());
		assertNull(BuddyManager.getInstance().getBuddies());
	}

	@Test
	public void aBuddyFetchThatASignOutOvertookKeepsNothing() {
		final Result fetch = new Result();
		// Started without waiting, so the logout event below arrives while the fetch is still in
		// flight.
		BuddyManager.getInstance().refresh(true, fetch);
		// Signing out posts this; here before the fetch has its answers
		EventBus.getDefault().post(new LogoutEvent());
		assertFalse(fetch.get());
		assertNull(BuddyManager.getInstance().getBuddies());
	}

	private static boolean post(String text, File image) {
		final Result result = new Result();
		MyStream.getInstance().createPost(text, image, result);
		return result.get();
	}

	/**
	 * Window 0 fetches the present on user request, 1 the future automatically, anything else the
	 * past. The result is held as Object because errors store a string; the Integer cast then
	 * throws and fails the test.
	 */
	private static int fetch(final FeedStream stream, final int window) {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		final FeedStream.FetchCallback callback = new FeedStream.FetchCallback() {
			@Override
			public void onCount(int count) {
				result.set(count);
			}

			@Override
			public void onError(Throwable error) {
				result.set(String.valueOf(error));
			}
		};
		if (window == 0) {
			stream.fetchPresent(FetchTrigger.USER_INITIATED, callback);
		} else if (window == 1) {
			stream.fetchFuture(FetchTrigger.AUTOMATIC, callback);
		} else {
			stream.fetchPast(FetchTrigger.USER_INITIATED, callback);
		}
		return (Integer) await(result);
	}

	private static List<String> texts(FeedStream stream) {
		final List<String> texts = new ArrayList<String>();
		for (Post post : stream.getPosts()) {
			texts.add(post.getText());
		}
		return texts;
	}

	@Test
	public void theGeneralStreamPagesThroughPresentPastAndFuture() {
		for (int i = 1; i <= 12; i++) {
			assertTrue(post("post " + i, null));
		}
		final GeneralStream stream = GeneralStream.getInstance();
		// The first present fetch returns 10 of the 12 posts, newest first, and takes its 40
		// refresh interval from the server's answer.
		assertEquals(10, fetch(stream, 0));
		assertEquals("post 12", texts(stream).get(0));
		assertEquals(40, stream.getRefreshInterval());
		// Paging into the past brings the remaining 2, with the oldest post last; a further past
		// fetch finds none.
		assertEquals(2, fetch(stream, 2));
		assertEquals(12, stream.getPosts().size());
		assertEquals("post 1", texts(stream).get(11));
		assertEquals(0, fetch(stream, 2));

		assertTrue(post("post 13", null));
		// The future fetch picks up only the new post and places it above the others; its title is
		// the author's name.
		assertEquals(1, fetch(stream, 1));
		assertEquals(Arrays.asList("post 13", "post 12"), texts(stream).subList(0, 2));
		assertEquals("Ann", stream.getPosts().get(0).getTitle());
	}

	@Test
	public void aStreamAnswerWithoutSettingsKeepsTheRefreshInterval() {
		final GeneralStream stream = GeneralStream.getInstance();
		fetch(stream, 0);
		// Answers with posts but no settings, to show that the interval learned from the first
		// fetch is kept.
		server.on("/v3/stream/fetch", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) {
				final JsonObject answer = new JsonObject();
				answer.add("posts", new JsonArray());
				return answer;
			}
		});
		assertEquals(0, fetch(stream, 0));
		assertEquals(40, stream.getRefreshInterval());
	}

	@Test
	public void myStreamAndAUsersStreamHoldTheirOwnPosts() {
		// Captured before switching users, because me() would return Bob afterwards.
		final String annId = me().id;
		assertTrue(post("from Ann", null));
		final State.User bob = user("Bob");
		switchTo("bob@example.com");
		assertTrue(post("from Bob", null));

		fetch(MyStream.getInstance(), 0);
		// MyStream holds only the signed-in user's posts, a UserStream only its user's, and the
		// general stream both, newest first.
		assertEquals(Arrays.asList("from Bob"), texts(MyStream.getInstance()));
		final UserStream annStream = new UserStream(annId);
		fetch(annStream, 0);
		assertEquals(Arrays.asList("from Ann"), texts(annStream));
		fetch(GeneralStream.getInstance(), 0);
		assertEquals(Arrays.asList("from Bob", "from Ann"), texts(GeneralStream.getInstance()));
		assertEquals(bob.id, GeneralStream.getInstance().getPosts().get(0).getUserId());
	}

	@Test
	public void aPostIsCreatedWithTextAndWithAnImageFile() throws Exception {
		final File image = new File(context.getCacheDir(), "moment.png");
		final byte[] bytes = { 9, 8, 7, 6 };
		final FileOutputStream out = new FileOutputStream(image);
		out.write(bytes);
		out.close();

		assertTrue(post("just text", null));
		assertTrue(post("with a moment", image));
		// Only the second post carried an image, so the server holds exactly one uploaded file,
		// and its content matches the written bytes.
		assertArrayEquals(bytes, server.state.files.values().iterator().next());

		fetch(MyStream.getInstance(), 0);
		final List<Post> posts = MyStream.getInstance().getPosts();
		assertEquals("with a moment", posts.get(0).getText());
		// The post's image URL ends with the key under which the server stored the file; the
		// text-only post has no URL.
		assertTrue(posts.get(0).getImageUrl().endsWith(server.state.files.keySet().iterator().next()));
		assertNull(posts.get(1).getImageUrl());
	}

	/**
	 * likePost takes no callback, so this polls the Post object itself until its liked flag and
	 * count both reach the expected values.
	 */
	private static void awaitLikes(final Post post, final int liked, final int count) {
		TestServices.await("the like", new TestServices.Check() {
			@Override
			public boolean done() {
				return post.getLiked() == liked && post.getLikesCount() == count;
			}
		});
	}

	@Test
	public void aPostIsLikedAndUnliked() {
		assertTrue(post("like me", null));
		final GeneralStream stream = GeneralStream.getInstance();
		fetch(stream, 0);
		final Post post = stream.getPosts().get(0);
		assertEquals(0, post.getLikesCount());

		stream.likePost(post, true);
		awaitLikes(post, 1, 1);
		fetch(stream, 0);
		// After refetching, the like is still set, so it reached the server and was not only
		// changed locally.
		assertEquals(1, stream.getPosts().get(0).getLiked());

		stream.likePost(stream.getPosts().get(0), false);
		awaitLikes(stream.getPosts().get(0), 0, 0);
	}

	@Test
	public void installDetailsOfAPostNameItsGame() {
		assertTrue(post("my game", null));
		final GeneralStream stream = GeneralStream.getInstance();
		fetch(stream, 0);

		final AtomicReference<String> details = new AtomicReference<String>();
		stream.fetchPostInstallDetails(stream.getPosts().get(0), new GeneralStream.PostInstallCallback() {
			@Override
			public void onSuccess(String storeGameId, String directUrl) {
				details.set(storeGameId + " " + directUrl);
			}

			@Override
			public void onFailure() {
				details.set("failed");
			}
		});
		final String game = context.getPackageName();
		// The store game id is the app's package name and the direct URL is the market link built
		// from it.
		assertEquals(game + " market://details?id=" + game, await(details));
	}

	/** Creates a buddies (0) or random (1) match or fetches the matches (2); the response or "error". */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object matchResult(final int kind, List<String> invitees) {
		// The callback is used as a raw type, hence the suppressed warnings; invitees are read
		// only for kind 0, and both create calls use tournament 7.
		final AtomicReference<Object> result = new AtomicReference<Object>();
		final MatchManager.MatchCallback callback = new MatchManager.MatchCallback() {
			@Override
			public void onResult(ChallengeResponse response) {
				result.set(response);
			}

			@Override
			public void onError() {
				result.set("error");
			}
		};
		if (kind == 0) {
			MatchManager.getInstance().createMatch(invitees, 7, callback);
		} else if (kind == 1) {
			MatchManager.getInstance().createRandomMatch(7, callback);
		} else {
			MatchManager.getInstance().fetchMatches(true, callback);
		}
		return await(result);
	}

	private static List<ChallengeMatch> fetchedMatches() {
		return ((MatchListResponse) matchResult(2, null)).getMatches();
	}

	@Test
	public void matchesAreCreatedFetchedAndArchived() {
		final State.User bob = user("Bob");
		final ChallengeCreatedResult buddies = (ChallengeCreatedResult) matchResult(0, Arrays.asList(bob.id));
		final ChallengeCreatedResult random = (ChallengeCreatedResult) matchResult(1, null);
		// Bob's score of 50 is recorded in tournament 7 under the buddies match, so the fetched
		// match shows him as played.
		server.state.recordScore(7, buddies.getMatchId(), bob.id, 50);

		List<ChallengeMatch> matches = fetchedMatches();
		// Both matches come back, the buddies match first and the random match second.
		assertEquals(2, matches.size());
		final ChallengeMatch match = matches.get(0);
		assertEquals(buddies.getMatchId(), match.getMatchId());
		assertEquals(7, match.getTournamentId());
		assertEquals(NPMatchStatus.ONGOING, match.getStatus());
		// Times arrive as numeric strings; the expiry parses to a later value than the creation
		// time.
		final long created = Long.parseLong(match.getCreatedTime());
		assertTrue(Long.parseLong(match.getExpiryTime()) > created);
		final List<ChallengeEntry> entries = match.getEntries();
		assertEquals(Arrays.asList(me().id, bob.id), Arrays.asList(entries.get(0).getUserId(), entries.get(1).getUserId()));
		assertEquals(NPMatchUserStatus.NOT_PLAYED, entries.get(0).getStatus());
		assertEquals(NPMatchUserStatus.PLAYED, entries.get(1).getStatus());
		assertEquals(50f, entries.get(1).getScore(), 0f);
		assertEquals(random.getMatchId(), matches.get(1).getMatchId());
		// The random match has only the creator's entry, since no one was invited.
		assertEquals(1, matches.get(1).getEntries().size());

		// Archiving has no callback, so the loop refetches up to 100 times until the list shrinks
		// to one match.
		MatchManager.getInstance().archiveMatch(random.getMatchId());
		for (int i = 0; i < 100 && matches.size() != 1; i++) {
			matches = fetchedMatches();
		}
		assertEquals(Arrays.asList(buddies.getMatchId()), Arrays.asList(matches.get(0).getMatchId()));
		assertEquals(1, matches.size());
	}

	@Test
	public void aFetchAnsweredWithoutMatchesDoesNotBlockTheNextFetch() {
		server.on("/v3/match/fetch", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) {
				return new JsonObject();
			}
		});
		assertTrue(fetchedMatches().isEmpty());
		// A second fetch after an answer with no matches key must still complete and return an
		// empty list, rather than wait behind the first.
		assertTrue(fetchedMatches().isEmpty());
	}

	@Test
	public void aCreateAnsweredWithoutAMatchIdReportsAnError() {
		server.on("/v3/match/create", new StubServer.Endpoint() {
			@Override
			public JsonObject handle(StubServer.Call call) {
				return new JsonObject();
			}
		});
		// A create answer without a match id is reported through onError, which matchResult turns
		// into "error".
		assertEquals("error", matchResult(0, Arrays.asList(user("Bob").id)));
	}
}
