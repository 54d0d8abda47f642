package com.pelverix.android.gamestream;

import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;

/**
 * Feed loaded from a URL given by the caller. Unlike the other streams it is not a singleton and
 * has no logout or session handlers.
 */
final public class UrlStream extends FeedStream {
	
	private final String url;
	
	public UrlStream(String url) {
		this.url = url;
	}

	@Override
	final protected void fetchStream(final FetchTrigger trigger, final StreamWindow window, final String position) {
		// The same url serves every window. Only window and position change between pages.
		WebServiceProvider.getInstance().fetchUserStream(url, trigger, window, position, new ResponseCallback() {

			@Override
			public void onSuccess(JsonData data) {
				UrlStream.this.onFetchResult(window, data);
			}

			@Override
			public void onFailure(Throwable t, String errorMessage, Integer errorStatusCode) {
				UrlStream.this.onFetchError(window, t);
			}
			
		});
	}
	
}
