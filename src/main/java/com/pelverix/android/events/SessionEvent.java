package com.pelverix.android.events;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks every subscriber whether the dashboard session may close. Each subscriber acknowledges
 * through one of {@link #getCallback()}, {@link #getCompletion()} or
 * {@link #getCompletionCallback()}; every acknowledgement object reaches the close listener's
 * {@link CloseListener#onAllowed()} at most once.
 */
public final class SessionEvent {

	public enum ActionType {
		BackPress,
		SignOut
	}

	public interface CloseListener {
		public void onAllowed();
	}

	public interface Callback {
		public void onHandled();
	}

	public interface Completion {
		public void complete();
	}

	public interface CompletionCallback {
		public void onCompleted();
	}

	/**
	 * One acknowledgement of one subscriber, under the three names the subscribers use.
	 */
	private final class Ack implements Callback, Completion, CompletionCallback {

		private final AtomicBoolean done = new AtomicBoolean(false);

		@Override
		public void onHandled() {
			if (done.compareAndSet(false, true) && listener != null) {
				listener.onAllowed();
			}
		}

		@Override
		public void complete() {
			onHandled();
		}

		@Override
		public void onCompleted() {
			onHandled();
		}
	}

	private final ActionType action;
	private final CloseListener listener;

	public SessionEvent(final ActionType action, final CloseListener listener) {
		this.action = action;
		this.listener = listener;
	}

	public ActionType getAction() {
		return action;
	}

	public Callback getCallback() {
		return new Ack();
	}

	public Completion getCompletion() {
		return new Ack();
	}

	public CompletionCallback getCompletionCallback() {
		return new Ack();
	}
}
