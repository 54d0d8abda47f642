/*
 * Adapts a list of PlayerResult items to result rows. getView reuses or inflates a row and binds
 * it through a fresh ResultViewHolder. compare orders results by score, highest first, with
 * unscored entries last. Match mode is asked of MatchModeSource once and then cached.
 */
package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.ui.elements.BaseArrayAdapter;

final class ResultsAdapter extends BaseArrayAdapter {
    
	private final MatchModeSource modeSource;
    
	/**
	 * Once set, the cached mode is never refreshed, so later changes in the source's answer are
	 * not seen. With a null source, matchMode stays false and the random-mode text is used.
	 */
	private boolean matchModeChecked = false;
	private boolean matchMode = false;
	
	public interface MatchModeSource {
    	/**
    	 * Whether the results list is a match list, or random 
    	 * result list.
    	 */
    	boolean isMatchMode();
    }
    
    /**
     * C'tor.
     * @param context The context which the adapter is used
     * for.
     */
    public ResultsAdapter(Context context, MatchModeSource modeSource) {
        super(context);
        
        this.modeSource = modeSource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PlayerResult result = (PlayerResult)getItem(position);

        // Create a new view if needed (caution: view recycling)
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.np__layout_results_list_item, parent, false);
        }
        
        // The mode is read lazily on the first getView, not in the constructor.
        if (matchModeChecked == false && modeSource != null) {
        	matchModeChecked = true;
        	matchMode = modeSource.isMatchMode();
        }

        // Bind values
        ResultViewHolder cell = new ResultViewHolder(convertView);
        // Adding 1 turns the 0-based list index into the displayed rank.
        cell.bind(result, matchMode, parent.getResources(), position + 1);

        return convertView;
    }

    @Override
    protected int compare(Object lhs, Object rhs) {
        PlayerResult right = (PlayerResult)rhs;
        PlayerResult currentResult = (PlayerResult)lhs;
        // Two unscored entries tie. A scored left entry against an unscored right one returns -1,
        // which puts scored entries first.
        if (currentResult.score == null && right.score == null) {
            return 0;
        } else if (right.score == null) {
            return -1;
        } else if (currentResult.score == null) {
            return 1;
        }
        // The operands are swapped to sort in descending order: with a left score of 50 and a
        // right score of 80, 80.compareTo(50) is positive, so 80 comes first.
        return right.score.compareTo(currentResult.score);
    }
}
