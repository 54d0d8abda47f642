package com.pelverix.android.tournament2;

import android.os.Handler;

import java.util.List;

/**
 * This class will wrap the MatchListener with a handler which will run
 * everything on the given handler's thread
 */
public final class HandlerMatchListener implements MatchListener {

	/**
	 * Each callback is posted rather than run inline. It runs later on the handler's thread, in
	 * posting order, and the caller returns at once.
	 */
	private final MatchListener listener;

	private final Handler handler;

	/**
	 * Creates a handler wrapping the match listener
	 * 
	 * @param listener
	 *            The wrapped listener that will be triggered on the thread
	 *            of the given handler
	 * @param handler
	 *            The handler of the thread that wants to handle the
	 *            callbacks on.
	 */
	public HandlerMatchListener(MatchListener listener, Handler handler) {
		// Neither argument is checked. A null handler fails on the first event, and a null
		// listener fails only when a posted runnable runs.
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	public void onStart() {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
			}
		});
	}

	@Override
	public void onEnd() {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onEnd();
			}
		});
	}

	@Override
	public void onReset() {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReset();
			}
		});
	}

	@Override
	public void onRoundPlayers(final String tournamentId, final List<TournamentPlayer> players) {
		// The list is passed by reference, not copied. Changes the caller makes before the
		// runnable runs are seen by the listener.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRoundPlayers(tournamentId, players);
			}
		});
	}

	@Override
	public void onPlayerJoined(final TournamentPlayer player) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPlayerJoined(player);
			}
		});
	}

	@Override
	public void onPlayerLeft(final TournamentPlayer player) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPlayerLeft(player);
			}
		});
	}

	@Override
	public void onCountdown(final int seconds) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onCountdown(seconds);
			}
		});
	}

	@Override
	public void onPause() {
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				listener.onPause();
			}

		});
	}

	@Override
	public void onTimeLeft(final int seconds) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onTimeLeft(seconds);
			}
		});
	}

	@Override
	public void onResume() {
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				listener.onResume();
			}

		});
	}

	@Override
	public void onAbort() {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAbort();
			}
		});
	}

	@Override
	public void onPlayersJoined(final List<TournamentPlayer> players) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPlayersJoined(players);
			}
		});
	}

	@Override
	public void onDataReceived(final byte[] data, final String senderId) {
		// The byte array is shared, not copied, so the sender must not reuse it before the
		// listener has run.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDataReceived(data, senderId);
			}
		});
	}

	@Override
	public void onDataSent(final byte[] data, final String recipientId) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDataSent(data, recipientId);
			}
		});
	}

	@Override
	public void onScoresUpdated(final List<PlayerUpdate> playerUpdates) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onScoresUpdated(playerUpdates);
			}
		});
	}

	@Override
	public void onRoundOver(final String roundId, final ReleaseReason reason) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRoundOver(roundId, reason);
			}
		});
	}

	@Override
	public void onPlayerUpdated(final TournamentPlayer player) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPlayerUpdated(player);
			}
		});
	}

}
