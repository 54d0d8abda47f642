package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.ui.elements.BaseArrayAdapter;

/**
 * This adapter represents the challenge list for the list view
 * 
 */
final class ChallengeListAdapter extends BaseArrayAdapter {

	/**
	 * Constructor
	 */
	public ChallengeListAdapter(Context context) {
		// Call the parent
		super(context);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the match 
		ChallengeMatch match = (ChallengeMatch) this.getItem(position);
		
		// Check if we need to inflate a new view
		if (convertView == null) {
			// Passing false lets the list view attach the row itself, while the parent still
			// supplies layout params.
			convertView = this.inflater.inflate(R.layout.np__layout_challenges_list_item, parent, false);
		}
		
		// Create the holder and bind the match to it
		ChallengeListItemHolder holder = new ChallengeListItemHolder(convertView);
		// Each recycled row is fully rebound here, so bind must set every view's state in every
		// branch.
		holder.bind(match, parent.getResources());
		
		return convertView;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelverix.android.ui.elements.BaseArrayAdapter#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	protected int compare(Object lhs, Object rhs) {
		// Convert the two objects to challenge matches
		final ChallengeMatch leftChallenge = (ChallengeMatch) lhs;
		// Sort order is: matches the user can play first, then ongoing ones, then the rest. Each
		// group runs newest first. Both checks read the clock, so a match can move groups between
		// sorts.
		final ChallengeMatch rightChallenge = (ChallengeMatch) rhs;
		
		// Validate that this challenges are in the same category
		if (ChallengeStatusUtils.canUserPlay(leftChallenge) && ChallengeStatusUtils.canUserPlay(rightChallenge)) {
			// Both can be played, keep comparing
		} else if (ChallengeStatusUtils.canUserPlay(leftChallenge)) {
			// left challenge can be played but right cannot, left is before right
			return -1;
		} else if (ChallengeStatusUtils.canUserPlay(rightChallenge)) {
			// right challenge can be played but left cannot, right is before left
			return 1;
		} else if (ChallengeStatusUtils.isOngoing(leftChallenge) && ChallengeStatusUtils.isOngoing(rightChallenge)) {
			// Both are on going matches
		} else if (ChallengeStatusUtils.isOngoing(leftChallenge)) {
			// left challenge is ongoing but not right, left is before right
			return -1;
		} else if (ChallengeStatusUtils.isOngoing(rightChallenge)) {
			// right challenge is ongoing but not left, right is before left
			return 1;
		}
		
		// If we got here, either the challenges are in the same category or are in the same state of on going.
		// Order them by created time
		final long leftTimestamp = Long.valueOf(leftChallenge.getCreatedTime());
		final long rightTimestamp = Long.valueOf(rightChallenge.getCreatedTime());
		// The operands are reversed to sort in descending order, so created times 200 and 100 put
		// 200 first.
		return Long.valueOf(rightTimestamp).compareTo(leftTimestamp);
	}
}
