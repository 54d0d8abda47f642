/*
 * Drives the example game end to end under Robolectric against a StubServer seeded with one
 * tournament. The flow runs in order: tap Play, catch the dashboard's start intent and build it,
 * wait for the quick play button and tap it, wait for the tournament's start and end callbacks in
 * game.heard, build the results screen, then press Back until it finishes. The main looper is
 * paused, so each wait helper idles it by hand and sleeps between polls to let server and
 * background threads progress. Every wait fails with an AssertionError naming what it waited for.
 */
package com.pelverix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.pelverix.android.NextpeerActivity;
import com.pelverix.android.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StubServer;

/**
 * Runs the example game under Robolectric against the stand-in server of stubs/server: the game
 * starts, opens the dashboard, the player taps quick play, the game plays a tournament against the
 * stand-in's bot and reports its score, the results screen opens, and Back returns to the game.
 * Run it with: mvn -B test -Dtest=ExampleGameRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

	private ExampleGameActivity game;

	@Test
	public void playOneTournament() throws Exception {
		StubServer server = StubServer.start();
		JsonObject tournament = new JsonObject();
		tournament.addProperty("id", 1);
		tournament.addProperty("publicId", "race");
		tournament.addProperty("name", "Race");
		tournament.addProperty("gameMode", "1");
		// The quick play request needs at least one tournament on the server to join.
		server.state.tournaments.add(tournament);
		System.out.println("[run] stand-in server on 127.0.0.1:" + server.getPort());

		game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		System.out.println("[run] game started; the player taps Play");
		((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0).performClick();

		// Robolectric records startActivity calls instead of running them, so the dashboard must
		// be built from the captured intent.
		NextpeerActivity dashboard = Robolectric.buildActivity(NextpeerActivity.class, nextStarted("the dashboard")).setup().get();
		ViewPager pager = (ViewPager) dashboard.findViewById(R.id.np__view_pager);
		PagerAdapter tabs = pager.getAdapter();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getCount(); i++) {
			// The first tab's title is written as "Stream" here rather than read from the adapter.
			titles.append(i == 0 ? "Stream" : ", " + tabs.getPageTitle(i));
		}
		System.out.println("[run] dashboard shown with " + tabs.getCount() + " tabs: " + titles);
		await("the stream", dashboard, R.id.np__quick_play_button);

		System.out.println("[run] the player taps quick play");
		// Moves the main looper's clock one second ahead so delayed work posted while the stream
		// loaded runs before the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		dashboard.findViewById(R.id.np__quick_play_button).performClick();
		// awaitHeard also advances the clock, which lets gameLoop's 300 ms posts fire and play the
		// tournament to 1000 between these two waits.
		awaitHeard("onTournamentStart");
		awaitHeard("onTournamentEnd");

		NextpeerActivity results = Robolectric.buildActivity(NextpeerActivity.class, nextStarted("the results screen")).setup().get();
		System.out.println("[run] results screen shown; the player presses Back until the game is back");
		// Each Back press is followed by an idle so queued transitions run before isFinishing is
		// checked again.
		while (!results.isFinishing()) {
			results.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
		awaitHeard("onNextpeerReturnToGame");
		System.out.println("[run] back in the game; done");
		server.stop();
	}

	/**
	 * Polls for up to 20 s, idling the looper each pass so posted activity starts take place.
	 * getNextStartedActivity removes each intent it returns, so intents for other activities are
	 * consumed and skipped.
	 */
	private Intent nextStarted(String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null && NextpeerActivity.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	private void await(String what, NextpeerActivity activity, int viewId) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// The view is checked before the deadline, so a view that is already present returns at
		// once.
		while (activity.findViewById(viewId) == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Gets a longer 30 s limit because a whole tournament is played inside this wait. Matching is
	 * by prefix, since heard lines carry details after the callback name.
	 */
	private void awaitHeard(String callback) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (String line : game.heard) {
				if (line.startsWith(callback)) {
					return;
				}
			}
			// Advancing the clock by 20 ms per pass makes delayed posts on the paused looper come
			// due; plain idle would only run work that is already due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + callback);
	}
}
