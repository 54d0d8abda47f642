/*
 * Runs a minimal game on the Nextpeer SDK: a single Play button opens the dashboard, and a
 * listener logs each callback through print into heard. onCreate must call Nextpeer.initialize
 * before onStart calls Nextpeer.onStart. When a tournament starts, the listener resets score and
 * schedules gameLoop on the main-thread handler. gameLoop raises and reports the score every 300
 * ms and ends the tournament itself at 1000 points, so score, handler and heard are shared between
 * the listener and the loop.
 */
package com.pelverix.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerConfiguration;
import com.pelverix.android.NextpeerListener;
import com.pelverix.android.NextpeerSynchronizedEventFire;
import com.pelverix.android.NextpeerTournamentCustomMessage;
import com.pelverix.android.NextpeerTournamentEndData;
import com.pelverix.android.NextpeerTournamentPlayerResult;
import com.pelverix.android.NextpeerTournamentStartData;
import com.pelverix.android.NextpeerTournamentStatusInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example game: the host activity's part only. It initializes the SDK in onCreate, starts it
 * in onStart, opens the dashboard from its Play button, reports a rising score while a tournament
 * runs, ends the tournament itself at 1000 points and prints every callback it hears.
 */
public class ExampleGameActivity extends Activity {

	/** Every callback heard, in order. */
	public final List<String> heard = new CopyOnWriteArrayList<String>();

	/**
	 * Bound to the main looper, so gameLoop runs on the same thread as the listener callbacks and
	 * score needs no locking.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Reset in onTournamentStart and raised only by gameLoop.
	 */
	private int score;

	private final Runnable gameLoop = new Runnable() {

		@Override
		public void run() {
			// Returns without reposting, so the loop stops for good once the SDK no longer reports
			// a running tournament.
			if (!Nextpeer.isCurrentlyInTournament()) {
				return;
			}
			score += 250;
			// Trace from score 0: ticks report 250, 500 and 750, then the fourth tick reaches 1000
			// and takes the else branch, about 1200 ms after the tournament started.
			if (score < 1000) {
				Nextpeer.reportScoreForCurrentTournament(score);
				handler.postDelayed(this, 300);
			} else {
				print("game over with " + score + " points");
				// Nothing is reposted after this, so the loop ends here; the end itself arrives
				// later through onTournamentEnd.
				Nextpeer.reportControlledTournamentOverWithScore(score);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button play = new Button(this);
		play.setText("Play");
		play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Nextpeer.launch();
			}
		});
		setContentView(play);
		Nextpeer.initialize(new NextpeerConfiguration(this, "example-game-key", new NextpeerListener() {

			@Override
			public void onNextpeerAppear() {
				print("onNextpeerAppear");
			}

			@Override
			public void onNextpeerDisappear() {
				print("onNextpeerDisappear");
			}

			@Override
			public void onNextpeerReturnToGame() {
				print("onNextpeerReturnToGame");
			}

			@Override
			public void onTournamentStart(NextpeerTournamentStartData startData) {
				print("onTournamentStart: " + startData.tournamentName + " with " + startData.numberOfPlayers + " players");
				// Zeroing here lets a second tournament start from 0 instead of 1000, which would
				// end it on the first tick.
				score = 0;
				// Delayed rather than run at once, so the first score report comes 300 ms after
				// the start.
				handler.postDelayed(gameLoop, 300);
			}

			@Override
			public void onTournamentEnd(NextpeerTournamentEndData endData) {
				print("onTournamentEnd: tournament " + endData.tournamentId);
			}

			@Override
			public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo status) {
				StringBuilder line = new StringBuilder("onReceiveTournamentStatus:");
				// sortedResults is ordered highest score first, so the printed line lists players
				// by rank.
				for (NextpeerTournamentPlayerResult result : status.sortedResults) {
					line.append(' ').append(result.player.playerName).append('=').append(result.score);
				}
				print(line.toString());
			}

			@Override
			public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
				print("onReceiveTournamentCustomMessage from " + message.playerName);
			}

			@Override
			public void onReceiveUnreliableTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
				print("onReceiveUnreliableTournamentCustomMessage from " + message.playerName);
			}

			@Override
			public void onReceiveSynchronizedEvent(String eventName, NextpeerSynchronizedEventFire fireReason) {
				print("onReceiveSynchronizedEvent: " + eventName + " " + fireReason);
			}
		}));
	}

	@Override
	protected void onStart() {
		super.onStart();
		Nextpeer.onStart();
	}

	void print(String line) {
		// heard is a CopyOnWriteArrayList, so ExampleGameRun can iterate it while callbacks keep
		// appending.
		heard.add(line);
		System.out.println("[game] " + line);
	}
}
