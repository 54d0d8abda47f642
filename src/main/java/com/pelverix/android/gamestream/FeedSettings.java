/*
 * Carries the feed's auto refresh interval, which stays 0 when the response omits it.
 */
package com.pelverix.android.gamestream;

import com.google.gson.annotations.SerializedName;

final public class FeedSettings {
	@SerializedName("autoRefreshInterval")
	private int autoRefreshInterval;
	
	public FeedSettings(){
	}

	public final int getAutoRefreshInterval() {
		return autoRefreshInterval;
	}
	
}
