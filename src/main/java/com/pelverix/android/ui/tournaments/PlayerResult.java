package com.pelverix.android.ui.tournaments;

import com.pelverix.android.challenges.ChallengeEntry;
import com.pelverix.android.tournament2.PlayerState;
import com.pelverix.android.tournament2.PlayerType;
import com.pelverix.android.tournament2.TournamentPlayer;

/**
 * A unified type to hold player information. This is used as 
 * a <b>view model</b> for bounded cell values.
 *
 */
final class PlayerResult {
	/**
	 * The id of the player.
	 */
	public final String playerId;
	
	/**
	 * The name of the player.
	 */
	public final String name;
	
	/**
	 * The URL point to the location of the picture of the 
	 * current player.
	 */
	public final String avatarUrl;
	
	/**
	 * The country code of the current player.
	 */
	public final String countryCode;

	/**
	 * This value expresses the {@link PlayerType} of the
	 * current entry.
	 */
	public final PlayerType type;

	/**
	 * The current state of the player.
	 */
	public final PlayerState status;

	/**
	 * The current score of the player.
	 */
	public final Float score;
	
	/**
	 * Creates a player result by copying values from an entity.
	 * @param entity The entity to copy values from.
	 */
	public PlayerResult(TournamentPlayer entity) {
		// A null entity yields a placeholder row: empty strings, a bot that quit, and no score,
		// which sorts last in the results list.
		if (entity == null) {
			playerId = "";
			name = "";
			avatarUrl = "";
			countryCode = "";
			
			type = PlayerType.Bot;
			status = PlayerState.Quit;
			score = null;
		} else {
			playerId = entity.userId;
			name = entity.name;
			avatarUrl = entity.avatarUrl;
			countryCode = entity.country;
			
			type = entity.getType();
			status = entity.getState();
			score = entity.getScore();
		}
	}

	/**
	 * Creates a player result by copying values from a scorecard.
	 * @param scorecard The scorecard to copy values from.
	 */
	public PlayerResult(ChallengeEntry scorecard) {
		// Scorecard entries always count as human, even when the scorecard is null.
		this.type = PlayerType.Human;
		
		if (scorecard == null) {
			playerId = "";
			name = "";
			avatarUrl = "";
			countryCode = "";
			
			status = PlayerState.Quit;
			score = null;
		} else {
			// Translate the state.
			PlayerState status = PlayerState.Quit;
			switch (scorecard.getStatus()) {
			case NOT_PLAYED: status = PlayerState.NotStarted; break;
			case PLAYED: status = PlayerState.Finished; break;
			case DID_NOT_FINISH: status = PlayerState.Quit; break;
			case FORFEITED: status = PlayerState.Forfeit; break;
			case PLAYING: status = PlayerState.InPlay; break;
			}
			
			playerId = scorecard.getUserId();
			name = scorecard.getName();
			avatarUrl = scorecard.getImageUrl();
			countryCode = scorecard.getCountryCode();
			// The local status shadows the field, so the field is assigned through this.
			this.status = status;
			score = scorecard.getScore();
		}
	}
}
