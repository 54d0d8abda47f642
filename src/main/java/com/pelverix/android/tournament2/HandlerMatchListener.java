/*
 * Wraps a MatchListener so that every callback is posted as a Runnable to a Handler and runs on
 * that handler's thread instead of the caller's. Each method returns at once, and the wrapped
 * listener is invoked later, in the order the posts reach the handler's queue. The arguments are
 * captured by the Runnable as references, so any change the caller makes to a list or byte array
 * before the Runnable runs is what the listener sees.
 */
package com.pelverix.android.tournament2;

import android.os.Handler;

import java.util.List;

/**
 * This class will wrap the MatchListener with a handler which will run
 * everything on the given handler's thread
 */
public final class HandlerMatchListener implements MatchListener {

	/**
	 * Receives every event, always called from the handler's thread.
	 */
	private final MatchListener listener;

	/**
	 * Decides the thread the callbacks run on, which is the thread of its Looper.
	 */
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
		// Neither argument is checked here; a null listener or handler only fails when an event is
		// posted or run.
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	public void onConnected() {
		// The boolean returned by post is not checked, so an event posted after the Looper has
		// quit is not delivered.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConnected();
			}
		});
	}

	@Override
	public void onError() {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError();
			}
		});
	}

	@Override
	public void onTimeout() {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onTimeout();
			}
		});
	}

	/**
	 * The players list is handed on as the same object, not copied.
	 */
	@Override
	public void onEnterRoom(final String roomId, final List<TournamentPlayer> players) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onEnterRoom(roomId, players);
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

	/**
	 * The value is the one given when the event was posted, so any delay before the Runnable runs
	 * is not subtracted.
	 */
	@Override
	public void onRoomLocked(final int timeLeftMs) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRoomLocked(timeLeftMs);
			}
		});
	}

	@Override
	public void onRoomLockCanceled() {
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				listener.onRoomLockCanceled();
			}

		});
	}

	@Override
	public void onRandomSeed(final int seed) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRandomSeed(seed);
			}
		});
	}

	@Override
	public void onGameStarted() {
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				listener.onGameStarted();
			}

		});
	}

	@Override
	public void onCurrentPlayerFinished() {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onCurrentPlayerFinished();
			}
		});
	}

	@Override
	public void onGameFinished(final List<TournamentPlayer> results) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGameFinished(results);
			}
		});
	}

	/**
	 * The same byte array is passed through, so it should not be reused by the sender until the
	 * listener has run.
	 */
	@Override
	public void onDataReceived(final byte[] data, final String senderId) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDataReceived(data, senderId);
			}
		});
	}

	@Override
	public void onUnreliableDataReceived(final byte[] data, final String senderId) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onUnreliableDataReceived(data, senderId);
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

	/**
	 * Event name and reason are delivered together in one Runnable, so the listener always gets
	 * them as a matching pair.
	 */
	@Override
	public void onSyncEventFired(final String eventName, final ReleaseReason reason) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSyncEventFired(eventName, reason);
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
