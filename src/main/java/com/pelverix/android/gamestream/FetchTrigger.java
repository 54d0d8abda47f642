/*
 * The reason a feed fetch was started, passed with each request; getCode gives its fixed number.
 */
package com.pelverix.android.gamestream;

public enum FetchTrigger {
	USER_INITIATED(0),
	AUTOMATIC(1),
	PREFETCH(2);
	
	private int code;
	
	private FetchTrigger(int code){
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
}
