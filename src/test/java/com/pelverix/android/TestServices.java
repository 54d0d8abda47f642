package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.AppContext;
import com.pelverix.android.common.DeviceAndAppInfo;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.SecurePreferences;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.leaderboard.LeaderboardManager;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.push.PushServiceManager;

import de.greenrobot.event.EventBus;

import java.io.OutputStream;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.State;
import standin.StubServer;

/**
 * Test support: creates the SDK's managers the way the facade's initServices does (after the
 * facade constructor's DeviceAndAppInfo, NPLog and SecurePreferences), against the stand-in server.
 * Singletons and the default bus outlive a test under Robolectric, so they are dropped first.
 */
public final class TestServices {

	public interface Check {
		boolean done();
	}

	/** The push service as the system runs it; binding to it gets its binder. */
	public static ServiceController<NextpeerPushService> pushService;

	private TestServices() {
	}

	/** Fresh core services; returns once the device is registered with a user. */
	public static Context start() {
		final Context context = prepare();
		DeviceAndAppInfo.initialize(context, "test-game-key");
		NPLog.initialize(context);
		SecurePreferences.initialize(context);

		WebServiceProvider.init(context);
		AppContext.initialize(context);
		StringService.init(context);
		AccountManager.init();
		ImageLoader.initialize(context);
		UserProfileManager.init();
		LeaderboardManager.initialize();
		PushServiceManager.init(context);
		Analytics.init(context.getPackageName());
		await("device registration", new Check() {
			@Override
			public boolean done() {
				return AccountManager.getInstance().hasCredentials();
			}
		});
		return context;
	}

	/** Drops the singletons and answers binds to the push service: the state before a game's first start. */
	public static Context prepare() {
		reset(EventBus.class, DeviceAndAppInfo.class, NPLog.class, SecurePreferences.class, WebServiceProvider.class,
				AppContext.class, StringService.class, AccountManager.class, ImageLoader.class,
				UserProfileManager.class, LeaderboardManager.class, PushServiceManager.class);
		final Context context = RuntimeEnvironment.getApplication();
		pushService = Robolectric.buildService(NextpeerPushService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, NextpeerPushService.class), pushService.get().onBind(null));
		return context;
	}

	/** Runs the push service with the start that signing in asked the system for. */
	public static void runPushService() {
		final Application app = RuntimeEnvironment.getApplication();
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!"START".equals(started.getAction()));
		pushService.withIntent(started).startCommand(0, 1);
	}

	/** Stops the push service, as its STOP start does, when given; returns once it stopped itself. */
	public static void stopPushService(boolean send) {
		if (send) {
			pushService.withIntent(new Intent(RuntimeEnvironment.getApplication(), NextpeerPushService.class).setAction("STOP")).startCommand(0, 9);
		}
		await("the push service to stop", new Check() {
			@Override
			public boolean done() {
				return shadowOf(pushService.get()).isStoppedBySelf();
			}
		});
	}

	/** What another player's client of the given game sends, in that player's session. */
	public static void send(State.User user, String app, String path, String arguments) throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("np.api.url") + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		final OutputStream out = connection.getOutputStream();
		out.write(("{\"app\":{\"identifier\":\"" + app + "\"},\"arguments\":" + arguments + ",\"session\":{\"userId\":\""
				+ user.id + "\",\"sessionToken\":\"" + user.sessionToken + "\"}}").getBytes("UTF-8"));
		out.close();
		assertEquals(200, connection.getResponseCode());
	}

	/** Another player, on another device, asks the user to be buddies. */
	public static void buddyRequestFrom(StubServer server, String name, State.User to) throws Exception {
		final State.User other = server.state.newUser();
		other.name = name;
		send(other, "com.pelverix.android", "buddy/add", "{\"buddyUserId\":\"" + to.id + "\"}");
	}

	/** Signs up with AccountManager; returns "ok" or the server's message. */
	public static String signUp(String email, String password) {
		final AtomicReference<String> result = new AtomicReference<String>();
		AccountManager.getInstance().signUp(email, password, new AccountManager.SignUpCallback() {
			@Override
			public void onSuccess() {
				result.set("ok");
			}

			@Override
			public void onFailure(String userMessage, Integer errorCode) {
				result.set(userMessage);
			}
		});
		await("the sign-up", new Check() {
			@Override
			public boolean done() {
				return result.get() != null;
			}
		});
		return result.get();
	}

	/** Runs the main looper until the check passes; network answers arrive on other threads. */
	public static void await(String what, Check check) {
		final long end = System.currentTimeMillis() + 10000;
		while (!check.done()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Sets each class's static fields of its own type (its singleton) to null. */
	public static void reset(Class<?>... classes) {
		try {
			for (Class<?> type : classes) {
				for (Field field : type.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
