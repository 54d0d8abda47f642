package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.challenges.MatchManager;
import com.pelverix.android.gamestream.GeneralStream;
import com.pelverix.android.gamestream.MyStream;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.tournament.ChallengeRequest;
import com.pelverix.android.tournament.Tournament;
import com.pelverix.android.tournament.TournamentService;
import com.pelverix.android.ui.base.BackgroundImageManager;
import com.pelverix.android.ui.ranking.RankingOverlayManager;
import com.pelverix.android.ui.sharemoments.ScreenshotBuffer;


import org.robolectric.Robolectric;

import standin.State;
import standin.StubServer;

/**
 * Test support of the tournament screens: the stand-in with two tournaments ("Race", sync mode,
 * id 7 and "Duel", hybrid mode, id 8), the services as the facade's initServices creates them
 * with a game listener and the SDK's own screenshot taker, a signed-up player "Ann", and a
 * dashboard activity to host the screens.
 */
public final class TournamentUi {

	public final StubServer server;
	public final Context context;
	public final NextpeerActivity activity;

	public TournamentUi(NextpeerSettings settings) throws Exception {
		server = StubServer.start();
		tournament(7, "Race", "1");
		tournament(8, "Duel", "0");
		TestServices.reset(Nextpeer.class, TournamentService.class, MatchManager.class, RankingOverlayManager.class,
				ScreenshotBuffer.class, BackgroundImageManager.class, MyStream.class, GeneralStream.class);
		context = TestServices.start();
		Nextpeer.initialize(new NextpeerConfiguration(context, "test-game-key", new NextpeerListener() {
		}).setSettings(settings));
		TournamentService.initialize();
		MatchManager.initialize();
		RankingOverlayManager.initialize(context);
		assertEquals("ok", TestServices.signUp("ann@example.com", "pw"));
		me().name = "Ann";
		UserProfileManager.getInstance().refreshSettings(true, null);
		TestServices.await("settings", new TestServices.Check() {
			@Override
			public boolean done() {
				return UserProfileManager.getInstance().getUserProfile() != null
						&& UserProfileManager.getInstance().getUserProfile().userDetails.name.equals("Ann");
			}
		});
		activity = Robolectric.buildActivity(NextpeerActivity.class).setup().get();
	}

	private void tournament(int id, String name, String gameMode) {
		JsonObject tournament = new JsonObject();
		tournament.addProperty("id", id);
		tournament.addProperty("publicId", name.toLowerCase());
		tournament.addProperty("name", name);
		tournament.addProperty("gameMode", gameMode);
		server.state.tournaments.add(tournament);
	}

	public State.User me() {
		return server.state.users.get(AccountManager.getInstance().getUserId());
	}

	public State.User user(String name) {
		State.User user = server.state.newUser();
		user.name = name;
		return user;
	}

	/** The profile's tournament with that id. */
	public static Tournament tournament(int id) {
		for (Tournament tournament : UserProfileManager.getInstance().getUserProfile().gameDetails.tournaments) {
			if (tournament.getId() == id) {
				return tournament;
			}
		}
		throw new AssertionError("No tournament " + id);
	}

	/** Joins a random room of the Race tournament, as a loading screen does, and waits for the game start. */
	public static void playRace() {
		ChallengeRequest request = new ChallengeRequest();
		request.mode = ChallengeRequest.ChallengeMode.Random;
		request.tournament = tournament(7);
		TournamentService.getInstance().connect(request);
		TestServices.await("game start", new TestServices.Check() {
			@Override
			public boolean done() {
				return TournamentService.getInstance().isInTournament();
			}
		});
	}

	public void stop() {
		TournamentService.getInstance().disconnect();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}
}
