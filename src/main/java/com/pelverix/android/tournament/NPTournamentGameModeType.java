package com.pelverix.android.tournament;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

/**
 * How the players of a tournament meet: live, recorded, or live with recorded players filling in.
 */
public enum NPTournamentGameModeType implements NPGsonSerializable {

	@SerializedName("0")
	NPHybridMode,

	@SerializedName("1")
	NPSyncMode,

	@SerializedName("2")
	NPAsyncMode
}
