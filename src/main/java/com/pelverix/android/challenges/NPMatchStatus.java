package com.pelverix.android.challenges;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

/**
 * State of a whole match, as the web service sends it in a match's "status".
 */
public enum NPMatchStatus implements NPGsonSerializable {
	/**
	 * Some invited players have not played yet.
	 */
	@SerializedName("0") ONGOING,
	/**
	 * Every player has a result.
	 */
	@SerializedName("1") ENDED
}
