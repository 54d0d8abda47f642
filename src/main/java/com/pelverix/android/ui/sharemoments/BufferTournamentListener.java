package com.pelverix.android.ui.sharemoments;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.tournament.TournamentListener;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

final class BufferTournamentListener extends TournamentListener {
	final ScreenshotBuffer buffer;

	BufferTournamentListener(final ScreenshotBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public void onTournamentStart(final int tournamentId) {
		/*
		 * Set the defaults of this session.
		 */
		buffer.countResolved = false;
		// Forces the count to be re-resolved for the new session. The counts themselves are kept,
		// so files from earlier tournaments stay readable until clearCache.
		buffer.useExternal = false;

		/*
		 * Destroy previous screenshotHandler(if exists).
		 */
		if (buffer.screenshotHandler != null) {
			// Destroys the handler from the previous tournament so that only one exists at a time.
			buffer.screenshotHandler.destroy();
			buffer.screenshotHandler = null;
		}

		/*
		 * If the user is not logged in, we do not need to take screenshots in this tournament.
		 */
		if (AccountManager.getInstance().isLoggedIn() == false) {
			return;
		}

		/*
		 * If the settings has zero buffer, take no screen shots.
		 */
		final NPUserProfile.InGameMomentsSettings settings = UserProfileManager.getInstance().getUserProfile().screenSettings.inGameMoments;
		buffer.capacity = settings.maxScreenshots;
		// Zero or negative capacity returns before a timer is scheduled, so no captures happen. It
		// also keeps the modulo in the capture callback from dividing by zero.
		if (buffer.capacity <= 0) {
			return;
		}

		/*
		 * Create screenshot taker
		 */
		Nextpeer.getScreenshotTaker().createHandler(buffer.context, true, new NextpeerScreenshotTaker.ScreenshotCreateHandlerCallback() {
			@Override
			public void completed(final NextpeerScreenshotTaker.ScreenshotHandler screenshotHandler) {
				// The handler has been created, keep it
				if (screenshotHandler == null) {
					buffer.stopTimer();
				}

				// The handler arrives asynchronously. Until it does, timer ticks skip capturing
				// because the handler is null.
				buffer.screenshotHandler = screenshotHandler;
			}
		});

		/*
		 * Schedule timer to check whether we are still in tournament and if so take screen shots.
		 */
		buffer.stopTimer();
		// Cancels any earlier timer first, so only one schedule runs at a time.
		buffer.timer = new Timer();
		// Settings are in seconds. With firstScreenshotTime 10 and interval 5, captures are
		// attempted at about 10s, 15s, 20s and so on.
		buffer.timer.schedule(new ScreenshotTimerTask(this), TimeUnit.SECONDS.toMillis(settings.firstScreenshotTime), TimeUnit.SECONDS.toMillis(settings.intervalBetweenScreenshots));
	}
}
