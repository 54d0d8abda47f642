package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.widget.LinearLayout;

import com.pelverix.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An in game ranking view that displays a rank list that can be aligned either vertically or horizontally.
 * This class is extended by horizontal and vertical views.
 * 
 */
public abstract class NPRanksListView extends NPRanksView {

	/**
	 * The view's current rank.
	 */
	private int currentRank;
	
	/**
	 * The first rank displayed by the tiles.
	 */
	private int firstRank;
	
	/**
	 * The number of visible ranks
	 */
	private int visibleCount;
	
	/**
	 * The tiles being displayed
	 */
	private ArrayList<NPRankTileView> tiles = null;

	/**
	 * Constructor
	 * 
	 * @param context the UI's context
	 */
	protected NPRanksListView(Context context) {
		super(context);
	}

	@Override
	public final void showRanks(int firstRank, int visibleCount,
			List<String> currentVisibleRanks, final int currentRank,
			int totalRanks) {
		// Set up
		if (null != this.tiles) {
			// Repeat calls reuse the list; tiles from an earlier call are dropped from it and from the view.
			this.tiles.clear();
			removeAllViews();
		} else {
			this.tiles = new ArrayList<NPRankTileView>(currentVisibleRanks.size());
		}
		
		prepareTiles();
		
		Context context = getContext();
		
		setBackgroundResource(R.drawable.np__notification_background);
		
		// Remember the displayed state for the next update
		this.currentRank = currentRank;
		this.firstRank = firstRank;
		this.visibleCount = visibleCount;
		
		LinearLayout.LayoutParams wrapContentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(wrapContentLayoutParams);
		
		LinearLayout.LayoutParams tileLayoutParams = createTileLayoutParams();
		
		int i = 0;
		
		for (String playerAvatarUrl : currentVisibleRanks) {
			// Ranks are absolute, so tile i holds rank firstRank + i; e.g. firstRank 2 and
			// currentRank 3 highlight tile 1.
			boolean highlighted = (firstRank + i == this.currentRank);
			final NPRankTileView rankTileView = createTile(playerAvatarUrl, firstRank + i, highlighted);
			this.tiles.add(rankTileView);
			
			// Every tile but the last takes the subclass's spacing params; e.g. with 3 tiles,
			// tiles 0 and 1 get them and tile 2 gets wrap-content.
			rankTileView.setLayoutParams((i < visibleCount - 1) ? tileLayoutParams : wrapContentLayoutParams);
			addView(rankTileView);
			i++;
		}
	}

	@Override
	public final void updateRanks(int firstRank, int visibleCount,
			List<String> currentVisibleRanks, int currentRank) {
		
		// A window of another size cannot be updated tile by tile, so the tiles are built again.
		if (visibleCount != this.visibleCount) {
			showRanks(firstRank, visibleCount, currentVisibleRanks, currentRank, 0);
			return;
		}
		
		// Position of the player's tile under the previous window, e.g. old firstRank 2 and old
		// currentRank 3 give index 1.
		int currentRankTileIndex = this.currentRank - this.firstRank;
		
		// Collect the tiles other than the current player's tile
		List<Integer> unchangedTiles = new ArrayList<Integer>(visibleCount - 1);
		for (int i = 0; i < visibleCount; i++) {
			if (i == currentRankTileIndex) {
				continue;
			}
			unchangedTiles.add(i);
		}
		
		if (currentRank != this.currentRank) {
			int currentRankTileNewIndex;
			
			final NPRankTileView currentRankTileView = this.tiles.get(currentRankTileIndex);
			
			// The index of the tile we will swap with
			if (currentRank == 0) {
				currentRankTileNewIndex = 0;
			} else if (currentRank == firstRank + visibleCount - 1) {
				currentRankTileNewIndex = visibleCount - 1;
			} else {
				int indexDelta = currentRank > this.currentRank ? 1 : -1;
				currentRankTileNewIndex = currentRankTileIndex + indexDelta;
			}
			
			final NPRankTileView tileToSwapView = this.tiles.get(currentRankTileNewIndex);
			
			// When neither the old nor the new rank is at a window edge, the tile objects stay in
			// place and only their ranks and avatar are rebound.
			if (currentRank != 0 && currentRank != firstRank + visibleCount - 1 &&
					this.currentRank != 0 && this.currentRank != this.firstRank + this.visibleCount - 1) {
				
				final int currentPlayerTileRank = firstRank + currentRankTileNewIndex;
				final String currentPlayerTileAvatarUrl = currentVisibleRanks.get(currentRankTileNewIndex);
				bindTile(currentRankTileView, tileToSwapView, currentRank, currentPlayerTileRank, currentPlayerTileAvatarUrl);
				
			} else {
			
				final int currentPlayerTileRank = firstRank + currentRankTileIndex;
				final String currentPlayerTileAvatarUrl = currentVisibleRanks.get(currentRankTileIndex);
	
				bindTile(currentRankTileView, tileToSwapView, currentRank, currentPlayerTileRank, currentPlayerTileAvatarUrl);
				// Lets the subclass swap its own views to match before the list order changes.
				onTilesSwapped(currentRankTileView, tileToSwapView);

				// Swaps the two tiles' positions in the list; each remove is followed by an add at
				// the same index, so the size stays the same.
				this.tiles.remove(currentRankTileIndex);
				this.tiles.add(currentRankTileIndex, tileToSwapView);
				
				this.tiles.remove(currentRankTileNewIndex);
				this.tiles.add(currentRankTileNewIndex, currentRankTileView);

			}
			
			// Integer.valueOf makes this remove by value; an int argument would remove by position
			// instead.
			unchangedTiles.remove(Integer.valueOf(currentRankTileNewIndex));
		}
		
		// Check for changes in all tiles that did not trigger a swap
		for (int tileIndex : unchangedTiles) {
			NPRankTileView tileView = this.tiles.get(tileIndex);
			final String avatarUrl = currentVisibleRanks.get(tileIndex);
			final int newRank = firstRank + tileIndex;
			// setRank only runs when the rank differs, so the ribbon is not redrawn for unchanged
			// ranks; the avatar is always reapplied.
			if (newRank != tileView.getRank()) {
				tileView.setRank(newRank);
			}
			
			tileView.setAvatarUrl(avatarUrl);
		}
		
		// Remember the displayed state for the next update
		this.currentRank = currentRank;	
		this.firstRank = firstRank;
		this.visibleCount = visibleCount;
	}
	
	/**
	 * Implemented by derived classes to swap other views besides the rank tile.
	 * 
	 * @param newCurrentRankTileView the new tile representing the player.
	 * @param oldCurrentRankTileView the old tile representing the player. 
	 */
	protected abstract void onTilesSwapped(NPRankTileView newCurrentRankTileView, NPRankTileView oldCurrentRankTileView);
	
	/**
	 * Creates tile layout params for tiles that are not last in the list.
	 * 
	 * @return a LayoutParams object.
	 */
	protected abstract LinearLayout.LayoutParams createTileLayoutParams();
	
	/**
	 * Prepare anything that the view requires that ought not be created again when updating the ranks.
	 */
	protected void prepareTiles() {};
	
	/**
	 * Creates a rank tile based on the derived class.
	 * 
	 * @param avatarUrl the player's avatar.
	 * @param rankIndex the rank to set.
	 * @param currentPlayer a flag to indicate if the player is the current player.
	 * @return a new rank tile.
	 */
	protected abstract NPRankTileView createTile(String avatarUrl, int rankIndex, boolean currentPlayer);
	
	/**
	 * Updates the two tiles' properties.
	 * 
	 * @param tile the first tile to update.
	 * @param otherTile the second tile to update.
	 * @param newTileRank the new rank to assign the first tile.
	 * @param otherTileRank the new rank to assign the second tile.
	 * @param avatarUrl the new avatar to assign the second tile.
	 */
	private static void bindTile(NPRankTileView tile, NPRankTileView otherTile,
			final int newTileRank, final int otherTileRank, final String avatarUrl) {
		// The first tile gets only a new rank; its avatar is left as it was.
		tile.setRank(newTileRank);
		otherTile.setRank(otherTileRank);
		if (otherTile.getAvatarUrl() != avatarUrl) {
			otherTile.setAvatarUrl(avatarUrl);
		}
	}
}
