package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.open.ui.NPCircularImageView;

import java.util.List;

/**
 * An in game ranking view that displays the current player's rank and current player avatar.
 * 
 */
public final class NPRanksSoloView extends NPRanksView {

	/**
	 * The in game ranking view current player avatar image.
	 */
	private NPCircularImageView avatarView;
	
	/**
	 * The in game ranking view overall players count view.
	 */
	private TextView totalView;
	
	/**
	 * The in game ranking view current player rank view.
	 */
	private TextView rankView;
	
    /**
     * The player's rank
     */
    private int rank = -1;
    		
	/**
	 * Constructor
	 * 
	 * @param context the UI's context
	 */
	public NPRanksSoloView(Context context) {
		// The layout is inflated once here; showRanks and updateRanks only rewrite the views found
		// below.
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.np__rank_solo, this);
		this.avatarView = (NPCircularImageView)findViewById(R.id.np__rank_solo_image_view);
		this.rankView = (TextView)findViewById(R.id.np__rank_solo_player_rank);
		this.totalView = (TextView)findViewById(R.id.np__rank_solo_total);
	}

	@Override
	public final void showRanks(int firstRank, int visibleCount,
			List<String> currentVisibleRanks, final int currentRank,
			int totalRanks) {
		
		// The player's avatar sits at their rank minus the window start, e.g. firstRank 2 and
		// currentRank 3 give index 1.
		String avatarUrl = currentVisibleRanks.get(currentRank - firstRank);
		ImageLoader.getInstance().load(avatarUrl, this.avatarView, R.drawable.np__ic_default_player_profile, false);
		
		this.totalView.setText(String.valueOf(totalRanks));
		
		setRank(currentRank);
	}

	@Override
	public final void updateRanks(int firstRank, int visibleCount,
			List<String> currentVisibleRanks, int currentRank) {
		// Updates change only the rank; the avatar and player total stay as showRanks set them.
		setRank(currentRank);	
	}
	
	private void setRank(final int rank) {
		// The field starts at -1, so the first call with any rank from 0 up always writes the
		// text.
		if (this.rank == rank) {
			return;
		}
		
		this.rank = rank;
		Resources resources = getResources();
		// Zero-based rank shown one-based.
		this.rankView.setText(resources.getString(R.string.np__ranks_display_rank_number, this.rank + 1));
	}
}
