/*
 * A single feed of the user's own posts. It registers on the default EventBus when created,
 * fetches pages through WebServiceProvider.fetchMyStream, and hands each reply to FeedStream's
 * handler for the same window. createPost uploads text with an image file, and on success it
 * invalidates both this feed and the general one. Logout, session and profile events are handled
 * the same way as in the general feed.
 */
package com.pelverix.android.gamestream;

import de.greenrobot.event.EventBus;

import com.pelverix.android.events.LogoutEvent;
import com.pelverix.android.events.ProfileChangedEvent;
import com.pelverix.android.events.SessionEvent;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.open.NPLog;

import java.io.File;

final public class MyStream extends FeedStream {
	
	private static MyStream instance = null;
	
	private MyStream() {
		EventBus.getDefault().register(this);
	}

	static public MyStream getInstance() {
		if (instance == null) {
			// Locks on this class, the same monitor that GeneralStream.getInstance uses.
			synchronized (MyStream.class) {
				if (instance == null) {
					instance = new MyStream();
				}
			}
		}
		
		return instance;
	}

	public interface PostCallback {
		public void onSuccess();
		public void onFailure();
	}
	
	/**
	 * Invalidation only marks both feeds stale and notifies their listeners; no fetch starts, so
	 * whatever listens must refetch. The callback may be null.
	 */
	public void createPost (final String text, final File imageFile, final PostCallback callback) {
		final ResponseCallback networkCallback = new ResponseCallback() {

			@Override
			public void onSuccess(final JsonData data) {
				NPLog.d("Post sent successfuly");
				
				MyStream.getInstance().invalidate();
				GeneralStream.getInstance().invalidate();
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onFailure(Throwable t, String errorMessage,
					Integer errorCode) {
				// On failure neither feed is invalidated.
				NPLog.e("Failed to create post: " + t);
				if (callback != null) {
					callback.onFailure();
				}
			}
		};		
		
		WebServiceProvider.getInstance().addStreamPost(text, imageFile, networkCallback);
	}

	@Override
	final protected void fetchStream(final FetchTrigger trigger, final StreamWindow window, final String position) {
		WebServiceProvider.getInstance().fetchMyStream(trigger, window, position, new ResponseCallback() {

			@Override
			public void onSuccess(JsonData data) {
				MyStream.this.onFetchResult(window, data);
			}

			@Override
			public void onFailure(Throwable t, String errorMessage, Integer errorCode) {
				MyStream.this.onFetchError(window, t);
			}
			
		});
	}
	
	public void onEvent(final LogoutEvent event) {
		NPLog.d("Sign out - purging my stream");
		reset();
		clearPosts();
	}
	
	public void onEvent(final SessionEvent event) {
		NPLog.d("Leaving Nextpeer - purging my stream");
		reset();
		clearPosts();
		// The callback is signalled only after both purges finish.
		event.getCallback().onHandled();
	}

	public void onEvent(final ProfileChangedEvent event) {
		NPLog.d("Profile changed - refetching my stream");
		reset();
		// The existing posts stay until the present result replaces them.
		fetchPresent(FetchTrigger.AUTOMATIC, null);
	}
	
}
