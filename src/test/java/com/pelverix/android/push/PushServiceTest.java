/*
 * Runs the push service under Robolectric against a local test server and checks what it does with
 * long-poll messages, badges and failed sessions. Each test starts the server and core services
 * first, signs up a player, then starts the service with the START intent that signing in queued.
 * The running flag ties the After step to tests that started the service, so only those get a STOP
 * start and a wait for the service to stop itself.
 */
package com.pelverix.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelverix.android.NextpeerPushService;
import com.pelverix.android.R;
import com.pelverix.android.TestServices;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.common.ShareDataStore;
import com.pelverix.android.events.SessionEvent;
import com.pelverix.android.push.messages.NPPushMessageType;
import com.pelverix.android.push.messages.PushNotifier;

import de.greenrobot.event.EventBus;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.State;
import standin.StubServer;

/**
 * The push service's jobs: long-poll messages become system notifications (and their tap leaves
 * the pending share data), badges reach the dashboard's listener, a refused session stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private StubServer server;
	private Application app;
	private ServiceController<NextpeerPushService> service;
	/**
	 * Set right after runPushService; tests that never start the service leave it false, so stop()
	 * skips the STOP start and its wait.
	 */
	private boolean running;

	@Before
	public void start() throws Exception {
		// The server must be up before TestServices.start, which waits for the device to register
		// against it.
		server = StubServer.start();
		TestServices.start();
		app = RuntimeEnvironment.getApplication();
		service = TestServices.pushService;
	}

	@After
	public void stop() {
		if (running) {
			TestServices.stopPushService(true);
		}
		server.stop();
	}

	/**
	 * Returns the server's record of the new user, found through the id that AccountManager now
	 * holds.
	 */
	private State.User signUp(String email) {
		assertEquals("ok", TestServices.signUp(email, "secret1"));
		return server.state.users.get(AccountManager.getInstance().getUserId());
	}

	@Test
	public void aBuddyRequestShowsANotificationWhoseTapLeavesThePendingTab() throws Exception {
		final State.User me = signUp("ann@example.com");
		// Takes queued started-service intents until the START one and runs the service with it.
		TestServices.runPushService();
		running = true;
		// The player goes back to the game: the dashboard's binding ends
		EventBus.getDefault().post(new SessionEvent(SessionEvent.ActionType.BackPress, null));
		// With the dashboard unbound, the test expects the buddy request to come out as a system
		// notification rather than a badge.
		service.unbind();
		TestServices.buddyRequestFrom(server, "Bob", me);

		final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The long-poll answer arrives on another thread, so the test loops the main looper until
		// a notification is posted.
		TestServices.await("the notification", new TestServices.Check() {
			@Override
			public boolean done() {
				return notifications.size() > 0;
			}
		});
		final Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Bob wants to be your buddy", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.np__application_label), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// The game's launcher activity, which the tap brings to the front
		final ComponentName game = new ComponentName(app, "com.example.Game");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
		final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);

		// Sends the notification's PendingIntent as a tap would; idling then runs its handling
		// before the checks.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The pending share data is the message type's enum name.
		assertEquals(NPPushMessageType.BUDDY_REQUEST.name(), ShareDataStore.getPendingData(app));
		assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void aBadgeReachesTheDashboardsListener() throws Exception {
		final State.User me = signUp("cid@example.com");
		TestServices.runPushService();
		running = true;

		// A badge before the dashboard's main screen set its listener is dropped
		new ServiceListenerAdapter(PushServiceManager.getInstance()).onBadgeReceived(NextpeerPushService.NPPushServiceBadgeType.Buddies);
		// Idling runs anything the dropped badge posted to the main thread before the listener is
		// set below.
		shadowOf(Looper.getMainLooper()).idle();

		final AtomicInteger buddyBadges = new AtomicInteger();
		PushServiceManager.getInstance().setBadgeListener(new PushServiceManager.PushBadgeListener() {
			@Override
			public void onMatchBadge() {
			}

			@Override
			public void onBuddiesBadge() {
				buddyBadges.incrementAndGet();
			}

			@Override
			public void onMessagesBadge() {
			}

			@Override
			public void onMoreBadge() {
			}
		});
		TestServices.buddyRequestFrom(server, "Dee", me);
		TestServices.await("the buddies badge", new TestServices.Check() {
			@Override
			public boolean done() {
				// Exactly one buddies badge is expected for the one request sent after the
				// listener was set.
				return buddyBadges.get() == 1;
			}
		});
		// Shown in the dashboard, not as a system notification
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void anAuthorizationFailureStopsTheServiceAndClearsItsSettings() {
		final State.User me = signUp("dan@example.com");
		// Changing the token on the server side leaves the service holding a session the server
		// refuses.
		me.sessionToken = "signed in elsewhere";
		TestServices.runPushService();
		running = true;

		// No STOP is sent; the wait passes only when the service stops itself after the refused
		// session.
		TestServices.stopPushService(false);
		// The service's preferences file must be left with no entries.
		assertTrue(app.getSharedPreferences("NP_PUSH_SERVICE_PREFERENCES", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void refusedFetchesAreFailedConnectionsThatStopTheService() throws Exception {
		signUp("fay@example.com");
		// Binding port 0 and closing the socket gives a local port with no listener, so every
		// fetch to it is refused.
		final ServerSocket gone = new ServerSocket(0);
		gone.close();
		System.setProperty("np.cain.url", "http://127.0.0.1:" + gone.getLocalPort() + "/cain");
		TestServices.runPushService();
		running = true;
		// A fetch every few seconds; the third refused one reaches the retry limit
		TestServices.stopPushService(false);
	}

	@Test
	public void aSignOutUnbindsTheDashboardFromTheService() {
		signUp("eve@example.com");
		// Signing up leaves exactly one bound service connection, which the sign-out must remove.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// Signed out with the dashboard still bound, as a refused session does
		final boolean[] out = {false};
		AccountManager.getInstance().signOut(new AccountManager.SignOutCallback() {
			@Override
			public void onSuccess() {
				out[0] = true;
			}
		});
		TestServices.await("the sign-out", new TestServices.Check() {
			@Override
			public boolean done() {
				return out[0];
			}
		});
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void aTypeWithoutNotificationShowsNothing() {
		final NPPushMessageType type = NPPushMessageType.fromString("not a known type");
		new PushNotifier(type, "hello").show(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NPPushMessageType.UNKNOWN, type);
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
