package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelverix.android.R;

/**
 * A rank tile of the rank lists: the player's avatar and the rank ribbon, laid out by the given
 * tile layout.
 * 
 */
public final class NPRankListTileView extends NPRankTileView {

	/**
	 * Constructor
	 * 
	 * @param context the UI's context.
	 * @param layoutResId the tile layout, holding the avatar and the rank views.
	 * @param avatarUrl the player's avatar url.
	 * @param rank the player's current rank.
	 * @param highlighted a flag indicating if the tile represents the player or not
	 */
	public NPRankListTileView(Context context, int layoutResId, final String avatarUrl, final int rank, boolean highlighted) {
		super(context, avatarUrl, rank, highlighted);
		
		LayoutInflater.from(context).inflate(layoutResId, this);
		// Every tile recolours its own ribbon, so its shape must not share its state with the other tiles.
		findViewById(R.id.np__rank_tile_rank).getBackground().mutate();
	}

	@Override
	public int getAvatarViewId() {
		return R.id.np__rank_tile_avatar;
	}

	@Override
	public int getRankViewId() {
		return R.id.np__rank_tile_rank;
	}
}
