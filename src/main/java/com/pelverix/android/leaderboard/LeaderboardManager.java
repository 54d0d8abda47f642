package com.pelverix.android.leaderboard;

import android.support.v4.util.LruCache;

import com.pelverix.android.http.CancellableRequest;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.JsonParseException;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.open.NPLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to fetch leaderboard entries.
 *
 */
public final class LeaderboardManager {
	/**
	 * 
	 * Period of the leader board.
	 *
	 */
	public static enum Period {
		DAILY(0), 
		YESTERDAY(1), 
		WEEKLY(2),
		LAST_WEEK(3),
		ALL_TIME(4);
		
		private int value;
        
		private Period(final int value) {
			this.value = value;
		}
		
		public final int getValue() {
			return value;
		}
	}
	
	/**
	 *
	 * Range of the leader board.
	 */
	public static enum Range {
		TOP(0),
		BOTTOM(1),
		AROUND_USER(2);
		
		private int value;
        
		private Range(final int value) {
			this.value = value;
		}
		
		public final int getValue() {
			return value;
		}
	}

	/**
	 * Callback interface used when a request to {@link #fetchLeaderboard(int, Period, Range, int, Callback)} is completed.
	 *
	 */
	public static interface Callback {
		
		/**
		 * Called when the leaderboard was loaded
		 * @param entries the leaderboard entries
		 */
		void onLoaded(List<LeaderboardItem> entries);
	}
	
	private CancellableRequest pendingRequest;
	private final LruCache<String, List<LeaderboardItem>> cache;
	private static LeaderboardManager instance = null;

	/**
	 * Initialize the {@link LeaderboardManager} class instance for a later use.
	 * This method must be called prior to using any of the method exposed publicly by the class.
	 */
	public static void initialize() {
		// Repeated calls keep the first instance and its cache.
		if (null != instance) { return; }
		instance = new LeaderboardManager();
	}
	
	/**
	 * Get the instance of the {@link LeaderboardManager} class. 
	 * This instance can be obtained via calling the {@link #initialize()} prior to use.
	 * @return Instance of {@link LeaderboardManager} class 
	 */
	public static LeaderboardManager getInstance() {
		if (null == instance) {
			// Only warns; the returned value stays null until initialize has run.
			NPLog.warnToConsoleInAnyCase("Tried to access " + LeaderboardManager.class.getSimpleName() + " without initialize it first");
		}
		
		return instance;
	}

	private LeaderboardManager() {		
		// Holds at most 10 distinct requests, evicting the least recently used first.
		cache = new LruCache<String, List<LeaderboardItem>>(10);
		pendingRequest = null;
	}
	
    /**
     * Fetch leaderboard entries, result will be called at the callback. 
     * @param tournamentId
     * @param period
     * @param range
     * @param amount
     * @param callback
     */
    public final void fetchLeaderboard(final int tournamentId, final Period period, final Range range, final int amount, final Callback callback) {
    	// The key covers every request argument, e.g. 7:DAILY:TOP:20, so requests differing in any
    	// of them are cached separately.
    	final String cacheKey = tournamentId + ":" + period.name() + ":" + range.name() + ":" + amount;
    	List<LeaderboardItem> cached = cache.get(cacheKey);
    	if (cached != null) {
    		// A cache hit calls back synchronously on the caller's thread, with no network
    		// request, and leaves any pending request running.
    		callback.onLoaded(cached);
    		return;
    	}
    	
    	synchronized (this) {
    		// Only the latest fetch is tracked: starting a new one cancels the previous request.
    		if (pendingRequest != null) {
    			pendingRequest.cancel();
    			pendingRequest = null;
    		}
    	}
    	
    	pendingRequest = WebServiceProvider.getInstance().fetchLeaderboard(tournamentId, period, range, amount,
			new ResponseCallback() {
			@Override
			public final void onSuccess(final JsonData data) {

                // Cleared first so that a later fetch does not cancel a request that has already
                // completed.
                pendingRequest = null;

				NPLog.d("fetch " + period.name() + ", " + range.name() + " leaderboard with amount " + amount + ", ended successfully.");

				LeaderboardResponse resp = null;
				try {
					resp = data.getAs(LeaderboardResponse.class);
				} catch (JsonParseException e) {
					NPLog.e("fetch " + period.name() + ", " + range.name() + " leaderboard with ampunt " + amount + ", failed to parse with error: " + e.getMessage());
				}
				
				// A parse failure or a missing entries list still caches and delivers an empty
				// list, so the key is not fetched again until evicted or cleared.
				List<LeaderboardItem> entries = new ArrayList<LeaderboardItem>();
				if (null != resp && null != resp.getEntries()) {
					for (LeaderboardEntry item : resp.getEntries()) {
						entries.add(item);
					}
				}

				cache.put(cacheKey, entries);
				callback.onLoaded(entries);
			}

			@Override
			public final void onFailure(final Throwable e, final String responseString, final Integer errorCode) {

                // On failure nothing is cached and onLoaded is never called.
                pendingRequest = null;
				NPLog.e("fetch " + period.name() + ", " + range.name() + " leaderboard with ampunt " + amount + ", failed with error: " + e.getMessage());
			}			
		});
    }
    
    /**
     * Removes all values from the cache.
     */
    public final void clearCache() {
    	// Clears cached lists only; a request still in flight stores its result when it finishes.
    	cache.evictAll();
    }
}
