/*
 * A single general feed that registers itself on the default EventBus when created. It fetches
 * pages through WebServiceProvider.fetchStream and sends each reply to FeedStream's result or
 * error handler for the same window. It also sends post likes, taking the post's new like state
 * from the reply, and looks up install details for a post. Logout and session events drop pending
 * fetches and posts. A profile change drops pending fetches and starts an automatic present fetch.
 */
package com.pelverix.android.gamestream;

import de.greenrobot.event.EventBus;

import android.text.TextUtils;

import com.pelverix.android.events.LogoutEvent;
import com.pelverix.android.events.ProfileChangedEvent;
import com.pelverix.android.events.SessionEvent;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.open.NPLog;

final public class GeneralStream extends FeedStream {
	
	/**
	 * Created lazily by getInstance and never unregistered from the EventBus in this class.
	 */
	private static GeneralStream instance = null;
	
	private GeneralStream() {
		EventBus.getDefault().register(this);
	}

	/**
	 * Double-checked creation, so normally only the first caller constructs and registers the
	 * instance.
	 */
	static public GeneralStream getInstance() {
		if (instance == null) {
			synchronized (MyStream.class) {
				if (instance == null) {
					instance = new GeneralStream();
				}
			}
		}
		
		return instance;
	}

	public interface PostInstallCallback {
		public void onSuccess(String storeGameId, String directUrl);
		public void onFailure();
	}
	
	public interface LikeCallback {
		
	}
	
	/**
	 * The server reply decides the final like state. A failure is only logged, and the post keeps
	 * its old state.
	 */
	public void likePost (final Post post, final boolean like) {
		final ResponseCallback networkCallback = new ResponseCallback() {

			@Override
			public void onSuccess(final JsonData data) {
				NPLog.d("Post like sent successfuly");
				
				// Example: with like true and no isLiked key, getInt returns the default 1, so
				// newIsLiked is true. A missing likesCount becomes 0.
				boolean newIsLiked = data.getInt("isLiked", like? 1 : 0) != 0;
				int newLikeCount = data.getInt("likesCount", 0);
				
				post.updateLikeState(newIsLiked, newLikeCount);
			}

			@Override
			public void onFailure(Throwable t, String errorMessage,
					Integer errorCode) {
				NPLog.e("Failed to send like post: " + t);
			}
		};		
		
		WebServiceProvider.getInstance().likeStreamPost(post.getPostId(), like, networkCallback);
	}


	/**
	 * A null callback means the reply is ignored. On success storeGameId may be null, but
	 * directUrl must be present.
	 */
	public void fetchPostInstallDetails(final Post post, final PostInstallCallback callback) {
		final ResponseCallback networkCallback = new ResponseCallback() {

			@Override
			public void onSuccess(final JsonData data) {
				NPLog.d("getPostInstallDetails sent successfuly");
				
				if (callback != null) {
					String storeGameId = data.getStringOrDefault("storeGameId", null);
					String directUrl = data.getStringOrDefault("directUrl", null);
							
					// An empty or missing directUrl counts as failure even if storeGameId arrived.
					if (TextUtils.isEmpty(directUrl)) {
						NPLog.e("get-install-details did not return directUrl");
						callback.onFailure();
					}
					else {
						callback.onSuccess(storeGameId, directUrl);
					}
				}
			}

			@Override
			public void onFailure(Throwable t, String errorMessage,
					Integer errorCode) {
				NPLog.e("Failed to send getPostInstallDetails");
				if (callback != null) {
					callback.onFailure();
				}
			}
		};

		WebServiceProvider.getInstance().getAdInstallDetails(post.getType(), post.getPostId(), networkCallback);
	}
	
	@Override
	final protected void fetchStream(final FetchTrigger trigger, final StreamWindow window, final String position) {
		WebServiceProvider.getInstance().fetchStream(trigger, window, position, new ResponseCallback() {

			@Override
			public void onSuccess(JsonData data) {
				GeneralStream.this.onFetchResult(window, data);
			}

			@Override
			public void onFailure(Throwable t, String errorMessage, Integer errorCode) {
				GeneralStream.this.onFetchError(window, t);
			}
			
		});
	}

	public void onEvent(final LogoutEvent event) {
		NPLog.d("Sign out - purging general stream");
		reset();
		// Pending callbacks are failed first, then listeners get onClear.
		clearPosts();
	}
	
	public void onEvent(final SessionEvent event) {
		NPLog.d("Leaving Nextpeer - purging general stream");
		reset();
		clearPosts();
		// The session callback is told the event is handled only after both purges finish.
		event.getCallback().onHandled();
	}

	public void onEvent(final ProfileChangedEvent event) {
		NPLog.d("Profile changed - refetching general stream");
		reset();
		// Current posts and position are kept, so this fetch sends the existing position and
		// replaces the list on success.
		fetchPresent(FetchTrigger.AUTOMATIC, null);
	}

}
