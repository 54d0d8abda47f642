package com.pelverix.android.gamestream;

import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;

/**
 * Feed of the user given by the caller. Unlike the other streams it is not a singleton and
 * has no logout or session handlers.
 */
final public class UserStream extends FeedStream {
	
	private final String userId;
	
	public UserStream(String userId) {
		this.userId = userId;
	}

	@Override
	final protected void fetchStream(final FetchTrigger trigger, final StreamWindow window, final String position) {
		// The same user id serves every window. Only window and position change between pages.
		WebServiceProvider.getInstance().fetchUserStream(userId, trigger, window, position, new ResponseCallback() {

			@Override
			public void onSuccess(JsonData data) {
				UserStream.this.onFetchResult(window, data);
			}

			@Override
			public void onFailure(Throwable t, String errorMessage, Integer errorCode) {
				UserStream.this.onFetchError(window, t);
			}
			
		});
	}
	
}
