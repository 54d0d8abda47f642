package com.pelverix.android.http;

import com.android.volley.Request;

/**
 * 
 *	A mutable holder which can be used to cancel a Volley request.
 *	
 */
public final class CancellableRequest {
	
	private boolean cancelled = false;
	private Request<?> request = null;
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
		// after Request.cancel() so it is not reached twice.
		cancelled = true;
		if (request != null) {
			request.cancel();
			request = null;
		}
	}
	
	/**
	 * After cancel(), a new request is not stored and Request.cancel() is called on it at once, so
	 * Request.cancel() is reached whichever of the two calls comes first.
	 */
	public synchronized void setRequest(Request<?> request) {
		if (!cancelled) {
			this.request = request;
		} else {
			request.cancel();
		}
	}
	
	public ResponseCallback getHandler() {
		return handler;
	}

}
