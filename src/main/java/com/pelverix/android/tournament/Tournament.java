package com.pelverix.android.tournament;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A tournament of the game, as the profile's gameDetails.tournaments lists it.
 */
public final class Tournament implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	private int id;

	@SerializedName("publicId")
	private String publicId;

	@SerializedName("name")
	private String name;

	@SerializedName("gameMode")
	private NPTournamentGameModeType gameMode;

	/**
	 * @return The id the servers know the tournament by
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return The id the game knows the tournament by
	 */
	public String getPublicId() {
		return publicId;
	}

	/**
	 * @return The display name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return How the players meet
	 */
	public NPTournamentGameModeType getGameMode() {
		return gameMode;
	}

	@Override
	public String toString() {
		return "Tournament [id=" + id + ", publicId=" + publicId + ", name=" + name + ", gameMode=" + gameMode + "]";
	}
}
