package com.pelverix.android.events;

/**
 * Asks every subscriber whether the dashboard may start. Each subscriber calls
 * {@link Listener#onAllowed()} once when it allows the start.
 */
public final class StartRequestEvent {

	public interface Listener {
		public void onAllowed();
	}

	private final Listener listener;

	public StartRequestEvent(final Listener listener) {
		this.listener = listener;
	}

	public Listener getListener() {
		return listener;
	}
}
