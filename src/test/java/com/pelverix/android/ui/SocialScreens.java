/*
 * Base for the social screen tests. Before each test it starts a StubServer, resets and
 * initializes the social singletons, and signs up a new account. It then sets a name and country
 * on that account's server record and reloads the profile so the client sees them, and builds a
 * FragmentActivity. Helpers move the main Looper's clock forward, click views, read and type text,
 * show tab pages, and wait on asynchronous callbacks through TestServices.await.
 */
package com.pelverix.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.TestServices;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.buddy.BuddyManager;
import com.pelverix.android.gamestream.GeneralStream;
import com.pelverix.android.gamestream.MyStream;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.base.BackgroundImageManager;
import com.pelverix.android.ui.base.PageHostFragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.State;
import standin.StubServer;

/**
 * Support of the social screens' tests: the services as the facade creates them against the
 * stand-in, a signed-up player Ann (of Germany) with her profile, and an activity hosting the
 * screens. Other players act through the stand-in's API in their own sessions.
 */
public abstract class SocialScreens {

	protected StubServer server;
	protected FragmentActivity activity;
	private ActivityController<FragmentActivity> controller;
	protected FragmentManager fm;
	protected State.User ann;

	@Before
	public void startScreens() throws Exception {
		server = StubServer.start();
		TestServices.reset(BuddyManager.class, GeneralStream.class, MyStream.class, BackgroundImageManager.class, ScreenManager.class);
		ScreenManager.initialize(TestServices.start());
		BuddyManager.init();
		BackgroundImageManager.init(org.robolectric.RuntimeEnvironment.getApplication());
		// A one-element array lets the anonymous callback set the flag, since a captured local
		// must be final.
		final boolean[] done = {false};
		AccountManager.getInstance().signUp("ann@example.com", "pw", new AccountManager.SignUpCallback() {
			@Override
			public void onSuccess() {
				done[0] = true;
			}

			@Override
			public void onFailure(String message, Integer errorCode) {
			}
		});
		await("sign-up", done);
		// The server record is looked up by the user id the client received on sign-up.
		ann = server.state.users.get(AccountManager.getInstance().getUserId());
		ann.name = "Ann";
		ann.countryCode = "DE";
		// The profile is fetched again after the server record changes, so the client shows the
		// new name and country.
		refreshProfile();
		controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		activity = controller.get();
		fm = activity.getSupportFragmentManager();
	}

	@After
	public void stopServer() {
		// The activity is taken down through its lifecycle before the server stops.
		controller.pause().stop().destroy();
		server.stop();
	}

	protected static void refreshProfile() {
		final boolean[] done = {false};
		UserProfileManager.getInstance().refreshSettings(true, new UserProfileManager.FetchCallback() {
			@Override
			public void onSuccess() {
				done[0] = true;
			}

			@Override
			public void onFailure() {
			}
		});
		await("profile", done);
	}

	/**
	 * Creates only a server-side user; no client session is opened for it.
	 */
	protected State.User player(String name, String countryCode, String city) {
		final State.User user = server.state.newUser();
		user.name = name;
		user.countryCode = countryCode;
		user.city = city;
		return user;
	}

	/** A tab page as the dashboard hosts it, shown. */
	protected <T extends Fragment> T showPage(Class<T> pageClass) {
		// commitNow attaches the host synchronously, then the page is marked shown and the Looper
		// runs. The page is then looked up in the host's child manager by container id, giving
		// null if it was not created.
		final PageHostFragment host = new PageHostFragment(pageClass);
		fm.beginTransaction().add(android.R.id.content, host).commitNow();
		host.onPageShown();
		idle();
		@SuppressWarnings("unchecked")
		final T page = (T) host.getChildFragmentManager().findFragmentById(R.id.np__page_container);
		return page;
	}

	protected static void idle() {
		// Runs the main Looper's tasks that fall due within the next 50 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** NPButton takes one click a second, so the clock moves on before each click. */
	protected static void click(View view) {
		// 1100 ms is more than the one second allowed between clicks, so every click counts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		view.performClick();
		idle();
	}

	protected static void click(View root, int id) {
		click(root.findViewById(id));
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
		idle();
	}

	/** The positive button of the alert shown last. */
	protected static void confirmAlert() {
		// The first child of the alert's button layout is taken as its positive button.
		click(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.np__alert_dialog_button_layout)).getChildAt(0));
	}

	protected static String alertMessage() {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.np__alert_dialog_message);
	}

	protected static void await(String what, final boolean[] done) {
		TestServices.await(what, new TestServices.Check() {
			@Override
			public boolean done() {
				return done[0];
			}
		});
	}

	protected static void await(String what, TestServices.Check check) {
		TestServices.await(what, check);
	}

	/** Waits until the fragment with the tag has its view. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T awaitShown(final FragmentManager manager, final String tag) {
		await(tag, new TestServices.Check() {
			@Override
			public boolean done() {
				// Requires both that the fragment was added and that its view was created.
				return manager.findFragmentByTag(tag) != null && manager.findFragmentByTag(tag).getView() != null;
			}
		});
		return (T) manager.findFragmentByTag(tag);
	}
}
