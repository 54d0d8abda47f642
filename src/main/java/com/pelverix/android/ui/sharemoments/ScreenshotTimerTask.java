package com.pelverix.android.ui.sharemoments;

import com.pelverix.android.tournament.TournamentService;

import java.util.TimerTask;

/**
 * Runs on the Timer's thread and shares the buffer fields with the listener and the capture
 * callback without any locking.
 */
final class ScreenshotTimerTask extends TimerTask {
	/**
	 * Listener notifying about the tournament state.
	 */
	final BufferTournamentListener listener;

	/**
	 * Creates a task that takes screenshots for the listener's buffer.
	 */
	ScreenshotTimerTask(final BufferTournamentListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		final TournamentService service = TournamentService.getInstance();

		/*
		 * Check that we have a service.
		 */
		if (service == null) {
			// Cancelling the Timer from inside its own task makes this run the last one.
			listener.buffer.stopTimer();

			/*
			 * Release the screenshot handler.
			 */
			if (listener.buffer.screenshotHandler != null) {
				listener.buffer.screenshotHandler.destroy();
				listener.buffer.screenshotHandler = null;
			}

			return;
		}

		/*
		 * Check that we are still in tournament. If the tournament finished we cancel the timer and destroy the
		 * screenshot handler.
		 */
		if (service.isInTournament() == false) {
			listener.buffer.stopTimer();

			/*
			 * Release the screenshot handler.
			 */
			if (listener.buffer.screenshotHandler != null) {
				listener.buffer.screenshotHandler.destroy();
				listener.buffer.screenshotHandler = null;
			}
			return;
		}

		/*
		 * Check if we have caching abilities or we should stop taking screenshots at all.
		 */
		if (listener.buffer.capacity == 0) {
			/*
			 * Stop the timer. There is no point to capture screenshots if we do not have caching capabilities.
			 */
			listener.buffer.stopTimer();
			return;
		}

		/*
		 * Check to see if we are still taking the previous screenshot, if so, skip this one.
		 */
		if ((listener.buffer.screenshotHandler != null) && (listener.buffer.screenshotHandler.isTakingScreenshot() == false)) {
			// A tick is skipped while a capture is still running or before the handler exists.
			// Each capture gets a fresh callback.
			listener.buffer.screenshotHandler.takeScreenshot(new ScreenshotCaptureCallback(listener.buffer));
		}
	}
}
