package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Base class of the in game ranking views that the {@link RankingOverlayManager} shows over the game.
 * 
 */
public abstract class NPRanksView extends LinearLayout {

	/**
	 * Constructor
	 * 
	 * @param context the UI's context
	 */
	protected NPRanksView(Context context) {
		super(context);
	}

	/**
	 * Fills the view for the first time.
	 * 
	 * @param firstRank the first (zero-based) rank of the visible window.
	 * @param visibleCount the number of visible ranks.
	 * @param currentVisibleRanks the avatar urls of the visible ranks, in rank order.
	 * @param currentRank the (zero-based) rank of the current player.
	 * @param totalRanks the number of players in the tournament.
	 */
	public abstract void showRanks(int firstRank, int visibleCount, List<String> currentVisibleRanks, int currentRank, int totalRanks);

	/**
	 * Updates a view that was already filled by {@link #showRanks}.
	 * 
	 * @param firstRank the first (zero-based) rank of the visible window.
	 * @param visibleCount the number of visible ranks.
	 * @param currentVisibleRanks the avatar urls of the visible ranks, in rank order.
	 * @param currentRank the (zero-based) rank of the current player.
	 */
	public abstract void updateRanks(int firstRank, int visibleCount, List<String> currentVisibleRanks, int currentRank);
}
