package com.pelverix.android.challenges;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

/**
 * State of one player in a match, as the web service sends it in a match user's "status".
 */
public enum NPMatchUserStatus implements NPGsonSerializable {
	@SerializedName("0") NOT_PLAYED,
	@SerializedName("1") PLAYED,
	@SerializedName("2") DID_NOT_FINISH,
	@SerializedName("3") FORFEITED,
	@SerializedName("4") PLAYING
}
