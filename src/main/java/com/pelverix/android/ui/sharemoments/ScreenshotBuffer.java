package com.pelverix.android.ui.sharemoments;

import android.content.Context;

import com.pelverix.android.NextpeerScreenshotTaker;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.tournament.TournamentListener;
import com.pelverix.android.tournament.TournamentService;

import java.io.File;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton ring buffer of screenshot files in the app cache directory, named "npaI<n>" for
 * internal and "npaE<n>" for external. BufferTournamentListener fills it during tournaments.
 */
public final class ScreenshotBuffer {
	/**
	 * The last created instance of this class.
	 */
	private static ScreenshotBuffer instance = null;

	/**
	 * The context of this instance.
	 */
	Context context = null;

	/**
	 * Timer used to schedule screenshots taking.
	 */
	Timer timer = null;

	/**
	 * The maximum number of screenshots to store in internal/external memory.
	 */
	int capacity = 0;

	/**
	 * The next index to write screenshot to in internal memory.
	 */
	int nextInternalIndex = 0;

	/**
	 * The next index to write screenshot to in external memory.
	 */
	int nextExternalIndex = 0;

	/**
	 * The number of screenshots in internal memory that are available for reading.
	 */
	int internalCount = 0;

	/**
	 * The number of screenshots in external memory that are available for reading.
	 */
	int externalCount = 0;

	/**
	 * The number of screenshots in in internal or external memory that are available for reading. Depends on the
	 * useExternal variable.
	 */
	private int totalCount = 0;

	/**
	 * True if the external screenshots are read, false if the internal ones are read.
	 */
	boolean useExternal = false;

	/**
	 * True if the value of 'totalCount' is calculated, false explicit recalculation is needed.
	 */
	boolean countResolved = false;

	/**
	 * Handler taking screenshots.
	 */
	NextpeerScreenshotTaker.ScreenshotHandler screenshotHandler = null;

	/**
	 * Listens to tournament events, changes capacity and settings accordingly.
	 */
	private TournamentListener tournamentListener = new BufferTournamentListener(this);

	/**
	 * Initializes the screenshot buffer.
	 * 
	 * @param context
	 *            The context to work with.
	 */
	public static void initialize(final Context context) {
		// Later calls keep the first instance and ignore their context.
		if (instance != null) {
			return;
		}

		instance = new ScreenshotBuffer(context);
	}

	/**
	 * @return The screenshot buffer singleton. Must call initialize() first.
	 */
	public static ScreenshotBuffer getInstance() {
		if (instance == null) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + ScreenshotBuffer.class.getSimpleName() + " without initialize it first");
		}
		// Returns null before initialize, and callers use the result without checking.
		return instance;
	}

	/**
	 * Creates a new screenshot buffer.
	 * 
	 * @param context
	 *            The context to work with.
	 */
	private ScreenshotBuffer(final Context context) {
		this.context = context;

		// Defaults
		useExternal = false;
		externalCount = 0;
		nextExternalIndex = 0;
		internalCount = 0;
		nextInternalIndex = 0;
		totalCount = 0;
		countResolved = false;

		final TournamentService service = TournamentService.getInstance();
		if (service != null) {
			// Without a service no listener is registered, so capacity stays 0 and no screenshots
			// are ever taken.
			service.addListener(tournamentListener);
		} else {
			NPLog.e("Share moment - could not find tournament service to observe on. Abort");
		}
	}

	/**
	 * Returns the number of images stored in the cache.
	 */
	public int getCount() {
		updateCount();

		return totalCount;
	}

	/**
	 * Clear screenshot cache.
	 */
	public void clearCache() {
		// getCount resolves the count first. When nothing is readable, no files are deleted.
		if (getCount() == 0) {
			return;
		}

		// Remember how many files are stored before the counters are reset
		final int internalFiles = internalCount;
		final int externalFiles = externalCount;

		// Reset the indices (no one knows where they point because cache is cleared)
		// Reset the counter (cache is clear)
		externalCount = 0;
		nextExternalIndex = 0;
		internalCount = 0;
		nextInternalIndex = 0;
		totalCount = 0;
		useExternal = false;
		countResolved = false;

		/*
		 * Remove the cached files from storage
		 */
		for (int i = 0; i < internalFiles; ++i) {
			// Slots are always filled from 0 upward and wrap modulo capacity, so the written files
			// are exactly 0..count-1. For example, with capacity 3, five shots use slots
			// 0,1,2,0,1, the count is 3, and files 0–2 exist.
			final File file = getFile(i, false);
			if (file.exists() == true) {
				file.delete();
			}
		}

		for (int i = 0; i < externalFiles; ++i) {
			final File file = getFile(i, true);
			if (file.exists() == true) {
				file.delete();
			}
		}
	}

	/**
	 * Returns a queue of paths for the screenshots in the cache. You need to call clearCache to delete the files on
	 * disk and reset the caches.
	 * 
	 * @return A queue of paths for the screenshots in the cache.
	 */
	public Queue<String> getPaths() {
		updateCount();

		// The queue is unbounded, so every add below fits and an empty cache gives an empty queue.
		final Queue<String> result = new LinkedBlockingQueue<String>();
		// Paths are in slot order, not capture order. Once the ring has wrapped, the oldest file
		// is at the next write index. With capacity 3 and four shots, slot 0 holds the newest.
		for (int i = 0; i < totalCount; ++i) {
			result.add(getFile(i, useExternal).getAbsolutePath());
		}

		return result;
	}

	/**
	 * Resolves the effective number of images in the cache.
	 */
	private void updateCount() {
		/*
		 * Nothing to do if the count was already updated
		 */
		if (countResolved == true) {
			// Stays resolved until clearCache or a tournament start sets countResolved back to
			// false.
			return;
		}

		/*
		 * The count is updated.
		 */
		countResolved = true;

		/*
		 * If we have images in external memory, then use it and ignore internal images.
		 */
		this.useExternal = externalCount > 0;
		// External files take precedence. The internal counters are reset, so internal files are
		// no longer tracked or deleted by clearCache.
		if (useExternal == true) {
			totalCount = externalCount;
			internalCount = 0;
			nextInternalIndex = 0;
			return;
		}

		/*
		 * Use the internal memory images as we do not have external memory images.
		 */
		totalCount = internalCount;
	}

	/**
	 * Stops the screenshot timer.
	 */
	final void stopTimer() {
		// Nulling the reference lets the next tournament start create a fresh Timer, since a
		// cancelled one cannot be reused.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Get the screenshot file at this index.
	 * 
	 * @param index
	 *            The index of the screen shot.
	 * @param useExternal
	 *            Whether to use the external file name or not.
	 * @return The screenshot file.
	 */
	final File getFile(int index, boolean useExternal) {
		String prefix = "I";
		if (useExternal == true) {
			prefix = "E";
		}

		final File directory = context.getCacheDir();
		// For example, external slot 2 becomes "npaE2" in the cache directory.
		return new File(directory, "npa" + prefix + index);
	}
}
