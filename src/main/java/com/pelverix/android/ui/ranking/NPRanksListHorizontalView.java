package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelverix.android.R;

/**
 * An in game ranking view that lines up the visible ranks horizontally.
 * 
 */
public final class NPRanksListHorizontalView extends NPRanksListView {

	/**
	 * Constructor
	 * 
	 * @param context the UI's context
	 */
	public NPRanksListHorizontalView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	@Override
	protected void onTilesSwapped(NPRankTileView newCurrentRankTileView, NPRankTileView oldCurrentRankTileView) {
		// The two tiles trade their places and their layout params, since the last tile has no spacing.
		final int newIndex = indexOfChild(newCurrentRankTileView);
		final int oldIndex = indexOfChild(oldCurrentRankTileView);
		final ViewGroup.LayoutParams newParams = newCurrentRankTileView.getLayoutParams();
		final ViewGroup.LayoutParams oldParams = oldCurrentRankTileView.getLayoutParams();
		removeView(newCurrentRankTileView);
		removeView(oldCurrentRankTileView);
		// The lower place is filled first so that the higher index is valid again.
		if (newIndex < oldIndex) {
			addView(oldCurrentRankTileView, newIndex, newParams);
			addView(newCurrentRankTileView, oldIndex, oldParams);
		} else {
			addView(newCurrentRankTileView, oldIndex, oldParams);
			addView(oldCurrentRankTileView, newIndex, newParams);
		}
	}

	@Override
	protected LinearLayout.LayoutParams createTileLayoutParams() {
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.rightMargin = (int) getResources().getDimension(R.dimen.np__ranks_display_list_tile_spacing);
		return params;
	}

	@Override
	protected NPRankTileView createTile(String avatarUrl, int rankIndex, boolean currentPlayer) {
		final NPRankTileView tile = new NPRankListTileView(getContext(), R.layout.np__rank_tile_horizontal, avatarUrl, rankIndex, currentPlayer);
		// The tile constructor only stores the values; these fill its views.
		tile.setRank(rankIndex);
		tile.setAvatarUrl(avatarUrl);
		return tile;
	}
}
