package com.pelverix.android.events;

/**
 * Asks for a screenshot of the game before the dashboard opens. The subscriber calls
 * {@link Callback#onFinished()} once the screenshot is ready or failed.
 */
public final class ScreenshotRequestEvent {

	public interface Callback {
		public void onFinished();
	}

	private final Callback callback;

	public ScreenshotRequestEvent(final Callback callback) {
		this.callback = callback;
	}

	public Callback getCallback() {
		return callback;
	}
}
