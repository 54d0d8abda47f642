package com.pelverix.android.gamestream;

import com.c.a.a.ac;

final public class FeedSettings {
	@ac(a = "autoRefreshInterval")
	private int autoRefreshInterval;
	
	public FeedSettings(){
	}

	/**
	 * 0 unless filled from the response, because int fields default to zero.
	 */
	public final int getAutoRefreshInterval() {
		return autoRefreshInterval;
	}
	
}
