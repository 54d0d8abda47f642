package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPCircularImageView;

/**
 * Base class for a rank list tile view.
 * 
 */
public abstract class NPRankTileView extends RelativeLayout {

	/**
	 * A flag indicating if the tile represents the player or not.
	 */
	protected boolean highlighted;
	
    /**
     * The player's avatar url
     */
	protected String avatarUrl;
	
	/**
	 * The player's rank to display
	 */
	protected int rank;
	
	/**
	 * Constructor
	 * 
	 * @param context the UI's context.
	 * @param avatarUrl the player's avatar url.
	 * @param rank the player's current rank.
	 * @param highlighted a flag indicating if the tile represents the player or not
	 */
	public NPRankTileView(Context context, final String avatarUrl, final int rank, boolean highlighted) {
		// Only stores the fields; views are updated through setRank and setAvatarUrl.
		super(context);
		
		this.rank = rank;
		this.avatarUrl = avatarUrl;
		this.highlighted = highlighted;
	}
	
	/**
	 * Returns the player's avatar url
	 * 
	 * @return the player's avatar url
	 */
	public final String getAvatarUrl() {
		return this.avatarUrl;
	}
	
	/** 
	 * Returns the player's rank.
	 * 
	 * @return the player's rank.
	 */
	public final int getRank() {
		return this.rank;
	}
	
	/**
	 * Updates the player's avatar.
	 *
	 * @param avatarUrl the players profile picture url
	 */
	public final void setAvatarUrl(final String avatarUrl) {
		this.avatarUrl = avatarUrl;
		// The avatar view comes from the id the subclass reports, so the subclass must inflate a
		// layout that holds it.
		NPCircularImageView profile = (NPCircularImageView) findViewById(getAvatarViewId());
		
		// The player's own tile gets an orange border of the configured width; every other tile
		// gets a zero-width border.
		if (this.highlighted) {
			// This is the current player
			Resources res = getResources();
			int currentPlayerBorderColor = res.getColor(R.color.np__palette_orange);
			int currentPlayerBorderWidth = (int)res.getDimension(R.dimen.np__ranks_display_list_avatar_border_size);
			profile.setBorderColor(currentPlayerBorderColor);
			profile.setBorderWidth(currentPlayerBorderWidth);
		} else {
			// Not the current player
			int whiteColor = getResources().getColor(R.color.np__white);
			profile.setBorderColor(whiteColor);
			profile.setBorderWidth(0);
		}
		
		// The default profile drawable is passed for use when the avatar url gives no image.
		ImageLoader.getInstance().load(this.avatarUrl, profile, R.drawable.np__ic_default_player_profile, true);
	}
	
	/**
	 * Update the player's rank.
	 * 
	 * @param rank new rank to assign the player.
	 */
	public final void setRank(final int rank) {
		// The field is set before the view lookup, so getRank returns the new value even when the
		// rank view is missing.
		this.rank = rank;
		Resources resources = getResources();
		TextView rankView = (TextView)findViewById(getRankViewId());
		if (null == rankView) {
			NPLog.e("NPRankTileView - Could not find the player rank, abourt set");
			return;
		}		
		// Ranks are zero-based and shown one-based, e.g. rank 0 is formatted as 1.
		rankView.setText(resources.getString(R.string.np__ranks_display_rank_number, rank + 1));
		
		Drawable background = rankView.getBackground();
		// Only a GradientDrawable background is recoloured; any other background keeps its colour
		// while the text still changes.
		if (null == background || !(background instanceof GradientDrawable)) {
			return;
		}
		
		int color;
        // Ranks 0, 1 and 2 get orange, blue and purple ribbons; all lower ranks share grey.
        switch (rank) {
        	case 0:
        		color = resources.getColor(R.color.np__current_matches_ribbon_orange);
        		break;
        		
        	case 1:
        		color = resources.getColor(R.color.np__current_matches_ribbon_blue);
        		break;
        		
        	case 2:
        		color = resources.getColor(R.color.np__current_matches_ribbon_purple);
        		break;
        		
        	default:
        		color = resources.getColor(R.color.np__current_matches_ribbon_grey);
        		break;
        }
        
        // Mutated first: tiles share the background's state, and each ribbon keeps its own colour
        GradientDrawable backgroundShape = (GradientDrawable)rankView.getBackground().mutate();
    	backgroundShape.setColor(color);
	}
	
	/**
	 * Used in subclasses to return the avatar's view id.
	 * 
	 * @return the avatar's view id.
	 */
	public abstract int getAvatarViewId();
	
	/**
	 * Used in subclasses to return the rank's view id.
	 * 
	 * @return the rank's view id.
	 */
	public abstract int getRankViewId();
	
}
