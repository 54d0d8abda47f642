/*
 * The part of the feed a fetch targets. FeedStream replaces the list on PRESENT, prepends on
 * FUTURE and appends on PAST.
 */
package com.pelverix.android.gamestream;

public enum StreamWindow {
	PRESENT(0),
	FUTURE(1),
	PAST(2);
	
	private int code;
	
	private StreamWindow(int code){
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
}
