/*
 * Keeps one paged list of posts and coordinates three kinds of fetch against it: PRESENT replaces
 * the list, FUTURE puts the new posts in front, and PAST adds them at the end. Each fetch method
 * queues its callback and starts a request through the subclass's fetchStream only if none is
 * pending for that window. onFetchResult or onFetchError later hands the outcome to every queued
 * callback. A present fetch takes priority: starting one fails pending future and past callbacks,
 * and while it is pending, future and past requests are rejected with onError(null). Fields are
 * guarded by the instance lock, and listeners are held weakly and told of updates, clears and
 * invalidations.
 */
package com.pelverix.android.gamestream;

import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.JsonParseException;
import com.pelverix.android.open.NPLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract public class FeedStream {
	public interface FetchCallback {
		public void onCount(int count);
		public void onError (Throwable error);
	}
	
	public interface StreamListener {
		public void onUpdate();
		public void onClear();
		public void onInvalidate();
	}
	
	/**
	 * Weak references let a listener be garbage collected, so a caller must keep its own strong
	 * reference or the listener silently stops receiving events.
	 */
	private final ArrayList<WeakReference<StreamListener>> listeners = new ArrayList<WeakReference<StreamListener>>();
	/**
	 * Callbacks waiting for the in-flight request of each window. Each list is null when nothing
	 * is queued and is detached as a whole when the outcome arrives.
	 */
	private ArrayList<FetchCallback> presentCallbacks = null;
	private ArrayList<FetchCallback> futureCallbacks = null;
	private ArrayList<FetchCallback> pastCallbacks = null;
	/**
	 * Set when a request for that window starts and cleared by its result or error, by reset, or
	 * by the flush helpers; it is what stops duplicate requests.
	 */
	private boolean presentPending = false;
	private boolean futurePending = false;
	private boolean pastPending = false;
	/**
	 * Stays null until a present response, or a future or past response with posts, arrives;
	 * clearPosts sets it back to null.
	 */
	private List<Post> posts = null;
	/**
	 * Position token from the latest response that replaced or extended the list. It is sent with
	 * requests for every window.
	 */
	private String position = null;
	/**
	 * -1 until the first response with settings, then whatever its settings report.
	 */
	private int refreshInterval = -1;
	/**
	 * Starts true. invalidate sets it, successful present and future results clear it, and past
	 * results leave it unchanged.
	 */
	private boolean stale = true;
	
	/**
	 * This class never changes a list after storing it, because merges build a new list, so a
	 * reference returned here keeps its contents across later fetches.
	 */
	final public List<Post> getPosts() {
		return posts;
	}

	final public int getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * No fetch is started here. The flag is written without the instance lock, and listeners only
	 * learn of it through onInvalidate.
	 */
	final public void invalidate() {
		stale = true;
		for (StreamListener listener : snapshotListeners()) {
			listener.onInvalidate();
		}
	}
	
	final public void addListener(final StreamListener listener) {
		synchronized (listeners) {
			listeners.add(new WeakReference<FeedStream.StreamListener>(listener));	
		}
	}
	
	// Collects the live listeners and drops the collected references
	final private List<StreamListener> snapshotListeners() {
		// A copy is returned so listeners run without the lock held, and a listener can add
		// another listener during its callback without disturbing this iteration.
		final ArrayList<StreamListener> snapshot = new ArrayList<FeedStream.StreamListener>();
		synchronized (listeners) {
			final Iterator<WeakReference<StreamListener>> iterator = listeners.iterator();
			while (iterator.hasNext()) {
				final StreamListener listener;
				if ((listener = iterator.next().get()) != null) {
					snapshot.add(listener);
				}
				else {
					iterator.remove();
				}
			}
		}
		return snapshot;
	}

	/**
	 * Example: two calls before the response arrives queue both callbacks but start one request,
	 * and both get the same onCount. A null callback just triggers the fetch.
	 */
	final public void fetchPresent(final FetchTrigger trigger, final FetchCallback callback) {
		synchronized (this) {
			if (callback != null) {
				if (presentCallbacks == null) {
					presentCallbacks = new ArrayList<FetchCallback>();
				}
				
				presentCallbacks.add(callback);
			}
			
			if (presentPending) {
				return;
			}
			
			presentPending = true;
		}

		// The in-flight future and past requests are not cancelled here; only their pending flags
		// and callbacks are cleared, after this lock is released.
		flushFuture();
		flushPast();
		
		fetchStream(trigger, StreamWindow.PRESENT, position);
	}
	
	final public void fetchFuture(final FetchTrigger trigger, final FetchCallback callback) {
		synchronized (this) {
			// While a present fetch is pending, the caller gets onError(null) right away, still
			// inside the lock, and its callback is never queued.
			if (presentPending) {
				if (callback != null) {
					callback.onError(null);
				}
				
				return;
			}
			
			if (callback != null) {
				if (futureCallbacks == null) {
					futureCallbacks = new ArrayList<FetchCallback>();
				}

				futureCallbacks.add(callback);
			}

			
			// A repeat call while a future request is in flight only adds its callback to the
			// queue.
			if (futurePending) {
				return;
			}
			
			futurePending = true;
		}

		fetchStream(trigger, StreamWindow.FUTURE, position);
	}

	final public void fetchPast(final FetchTrigger trigger, final FetchCallback callback) {
		synchronized (this) {
			// Same rejection and queueing rules as fetchFuture, applied to the past window.
			if (presentPending) {
				if (callback != null) {
					callback.onError(null);
				}
				
				return;
			}

			if (callback != null) {
				if (pastCallbacks == null) {
					pastCallbacks = new ArrayList<FetchCallback>();
				}

				pastCallbacks.add(callback);
			}
			
			if (pastPending) {
				return;
			}
			
			pastPending = true;
		}

		fetchStream(trigger, StreamWindow.PAST, position);
	}
	
	// Clears all pending fetches and fails their callbacks
	final public void reset() {
		ArrayList<FetchCallback> callbacksToFlush = null; 
			
		synchronized (this) {
			// Only the present window is drained under this lock; future and past are drained by
			// the flush helpers, each taking the lock again. All of them pass a null error, so
			// onError must accept null.
			if (presentPending) {
				presentPending = false;
				callbacksToFlush = presentCallbacks;
				presentCallbacks = null;
			}
		}

		if (callbacksToFlush != null) {
			for (FetchCallback callback : callbacksToFlush) {
				callback.onError(null);
			}
		}
		
		flushFuture();
		flushPast();		
	}
	
	final public void clearPosts() {
		synchronized (this) {
			// The position is reset too, so the next fetch sends null. In-flight requests are not
			// cancelled, and a later result fills posts again.
			posts = null;
			position = null;
		}
		
		for (StreamListener listener : snapshotListeners()) {
			listener.onClear();
		}
	}
	
	/**
	 * An implementation must start the request and end with exactly one call to onFetchResult or
	 * onFetchError for the same window, or that window stays pending until reset or a flush.
	 */
	abstract protected void fetchStream(final FetchTrigger trigger, final StreamWindow window, final String position);
		
	protected final void onFetchResult(final StreamWindow window, final JsonData data) {
		NPLog.d("Stream fetched");

		FeedResponse response = null;
		try {
			response = data.getAs(FeedResponse.class);
		}
		catch (JsonParseException e) {
			NPLog.e("Stream fetch failed to parse response with error: " + e.getMessage());
			// A response that fails to parse is treated like a network error for this window.
			onFetchError(window, e);
			return;
		}
		
		ArrayList<FetchCallback> callbacksToFlush = null;
		int count = 0;
		
		synchronized (this) {
			switch (window) {
			case PRESENT:
				callbacksToFlush = presentCallbacks;
				presentCallbacks = null;
				stale = false;
				presentPending = false;
				// A present response replaces both list and position even when its posts are null.
				posts = response.getPosts();
				position = response.getPosition();
				break;
			case FUTURE:
				callbacksToFlush = futureCallbacks;
				futureCallbacks = null;
				stale = false;
				futurePending = false;
				
				// A future response with null posts keeps the current list and position. Example:
				// the current list [C, D] plus the response [A, B] gives [A, B, C, D].
				if (response.getPosts() != null) {
					if (posts != null) {
						// concatenate future
						ArrayList<Post> newPosts = new ArrayList<Post>();
						newPosts.addAll(response.getPosts());
						newPosts.addAll(posts);
						posts = newPosts;
					}
					else {
						posts = response.getPosts();
					}
					
					position = response.getPosition();
				}
				break;
			case PAST:
				callbacksToFlush = pastCallbacks;
				pastCallbacks = null;
				pastPending = false;

				if (response.getPosts() != null) {
					// Example: the current list [C, D] plus the response [E, F] gives [C, D, E,
					// F]. The position changes only when posts arrive.
					if (posts != null) {
						// concatenate past
						ArrayList<Post> newPosts = new ArrayList<Post>();
						newPosts.addAll(posts);
						newPosts.addAll(response.getPosts());
						posts = newPosts;
						
						position = response.getPosition();
					}
					else {
						posts = response.getPosts();
						position = response.getPosition();
					}
				}

				break;
			}
			
			// Every window's response that has settings updates the refresh interval.
			if (response.getSettings() != null) {
				refreshInterval = response.getSettings().getAutoRefreshInterval(); 
			}
			// The count covers this response only, not the total; a future page of 3 posts on top
			// of 20 reports 3.
			count = response.getPosts() != null? response.getPosts().size(): 0;
		}

		if (callbacksToFlush != null) {
			for (FetchCallback callback : callbacksToFlush) {
				callback.onCount(count);
			}
		}
		
		// Listeners are told on every parsed response, including one without posts.
		for (StreamListener listener : snapshotListeners()) {
			listener.onUpdate();
		}
	}

	
	/**
	 * Unlike onFetchResult, this changes no posts, position or listener state; only this window's
	 * callbacks are freed and given the error.
	 */
	protected final void onFetchError(final StreamWindow window, final Throwable error) {
		NPLog.e("Stream fetch failed with error: " + error.getMessage());

		ArrayList<FetchCallback> callbacksToFlush = null;
		
		synchronized (this) {
			switch (window) {
			case PRESENT:
				callbacksToFlush = presentCallbacks;
				presentCallbacks = null;
				presentPending = false;
				break;
			case FUTURE:
				callbacksToFlush = futureCallbacks;
				futureCallbacks = null;
				futurePending = false;
				break;
			case PAST:
				callbacksToFlush = pastCallbacks;
				pastCallbacks = null;
				pastPending = false;
				break;
			}
		}

		if (callbacksToFlush != null) {
			for (FetchCallback callback : callbacksToFlush) {
				callback.onError(error);
			}
		}
	}

	
	/**
	 * Does nothing unless a future request is pending. The callback list is detached under the
	 * lock and failed outside it.
	 */
	private void flushFuture() {
		ArrayList<FetchCallback> callbacksToFlush = null;

		synchronized (this) {
			if (futurePending) {
				futurePending = false;
				callbacksToFlush = futureCallbacks;
				futureCallbacks = null;
			}
		}
		
		if (callbacksToFlush != null) {
			for (FetchCallback callback : callbacksToFlush) {
				callback.onError(null);
			}
		}
	}
	
	/**
	 * Mirrors flushFuture for the past window.
	 */
	private void flushPast() {
		ArrayList<FetchCallback> callbacksToFlush = null;
		synchronized (this) {
			if (pastPending) {
				pastPending = false;
				callbacksToFlush = pastCallbacks;
				pastCallbacks = null;
			}
		}
		
		if (callbacksToFlush != null) {
			for (FetchCallback callback : callbacksToFlush) {
				callback.onError(null);
			}
		}
	}

}
