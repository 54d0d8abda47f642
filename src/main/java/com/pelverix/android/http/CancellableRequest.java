package com.pelverix.android.http;

import com.android.volley.an;

/**
 * 
 *	A mutable holder which can be used to cancel a Volley request.
 *	
 */
public final class CancellableRequest {
	
	private boolean cancelled = false;
	private an<?> request = null;
	private final ResponseCallback handler;
	
	public CancellableRequest(ResponseCallback responseCallback) {
		this.handler = responseCallback;
	}

	public boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * This method can be called from any thread.
	 */
	public synchronized void cancel() {
		// The flag is set first so that a later setRequest sees it. The stored request is dropped
		// after g() so it is not reached twice.
		cancelled = true;
		if (request != null) {
			request.g();
			request = null;
		}
	}
	
	/**
	 * After cancel(), a new request is not stored and g() is called on it at once, so g() is
	 * reached whichever of the two calls comes first.
	 */
	public synchronized void setRequest(an<?> request) {
		if (!cancelled) {
			this.request = request;
		} else {
			request.g();
		}
	}
	
	public ResponseCallback getHandler() {
		return handler;
	}

}
