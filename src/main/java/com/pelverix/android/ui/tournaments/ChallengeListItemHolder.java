package com.pelverix.android.ui.tournaments;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.challenges.ChallengeEntry;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.challenges.NPMatchUserStatus;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.ui.base.TimeFormatter;

/**
 * This class functions as a holder object for the challenge list item.
 * 
 */
final class ChallengeListItemHolder {
	
	private final NPCircularImageView pictureView;
	private final TextView nameView;
	private final TextView timestampView;
	private final TextView playersCountView;
	private final View buttonContainer;
	private final NPButton actionButton;
	private final View completedLeftContainer;
	private final ImageView badgeImage;
	private final ImageView onGoingIcon;
	private final TextView positionView;
	
	/**
	 * Constructor
	 * @param layout
	 */
	public ChallengeListItemHolder(View layout) {
		// A new holder is built on every getView call, so these lookups run again even for a
		// recycled row.
		this.pictureView = (NPCircularImageView) layout.findViewById(R.id.np__challenges_list_item_picture);
		this.nameView = (TextView) layout.findViewById(R.id.np__challenges_list_item_name);
		this.timestampView = (TextView) layout.findViewById(R.id.np__challenges_list_item_timestamp);
		this.playersCountView = (TextView) layout.findViewById(R.id.np__challenges_list_item_num_of_players);
		this.buttonContainer = layout.findViewById(R.id.np__challenges_list_item_button_container);
		this.actionButton = (NPButton) layout.findViewById(R.id.np__challenges_list_item_button);
		this.completedLeftContainer = layout.findViewById(R.id.np__challenges_list_item_completed_left_part_container);
		this.badgeImage = (ImageView) layout.findViewById(R.id.np__challenges_list_item_badge);
		this.onGoingIcon = (ImageView) layout.findViewById(R.id.np__challenges_list_item_on_going_icon);
		this.positionView = (TextView) layout.findViewById(R.id.np__challenges_list_item_position);
	}

	/**
	* Bind the view with the given match
	*/
	public void bind(ChallengeMatch match, Resources resources) {
		// True only while the current user has not played and the match has not expired. In that
		// case the row shows the opponent and a play button; otherwise it shows the best played
		// result and the user's position.
		boolean canUserPlay = ChallengeStatusUtils.canUserPlay(match);
		ChallengeEntry userToDisplay = null;
		if (canUserPlay) {
			userToDisplay = findOpponent(match);
			this.buttonContainer.setVisibility(View.VISIBLE);
			this.completedLeftContainer.setVisibility(View.GONE);
			// Set the button text to play
			this.actionButton.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_challenges_button_play_key)));
			// INVISIBLE rather than GONE keeps the icon's space, so row layout does not shift
			// between states.
			this.onGoingIcon.setVisibility(View.INVISIBLE);
		} else {
			
			// This is the user's own entry unless another played entry scored strictly higher.
			userToDisplay = findBestResult(match);
			
			this.completedLeftContainer.setVisibility(View.VISIBLE);
			this.buttonContainer.setVisibility(View.GONE);
			
			// Set the position
			int position = calculatePosition(match);
			this.positionView.setText(String.valueOf(position));
			// Ties for the top score also get position 1 and therefore the gold badge.
			if (position == 1) {
				this.badgeImage.setImageDrawable(resources.getDrawable(R.drawable.np__ic_badge_gold));
			} else {
				this.badgeImage.setImageDrawable(resources.getDrawable(R.drawable.np__ic_badge_silver));
			}
			
			if (ChallengeStatusUtils.isOngoing(match)) {
				this.onGoingIcon.setVisibility(View.VISIBLE);
			} else {
				this.onGoingIcon.setVisibility(View.INVISIBLE);
			}
			
		}
		
		// In case something went wrong and no user was selected, ignore the rest of the method.
		if (userToDisplay == null) {
			// The picture, name, timestamp and player count of a reused row are cleared first.
			this.pictureView.setImageResource(R.drawable.np__ic_default_player_profile);
			this.nameView.setText("");
			this.timestampView.setText("");
			this.playersCountView.setVisibility(View.GONE);
			NPLog.e("Challenges screen - No user to display from match - " + match);
			return;
		}
		
		// Set the profile picture
		String pictureUrl = userToDisplay.getImageUrl();
		if (TextUtils.isEmpty(pictureUrl)) {
			this.pictureView.setImageResource(R.drawable.np__ic_default_player_profile);
		} else {
			ImageLoader.getInstance().load(pictureUrl, this.pictureView);
		}
		
		// Set the displayed user's name
		this.nameView.setText(userToDisplay.getName());
		
		// Set the timestamp
		if (canUserPlay) {
			long timestamp = Long.valueOf(match.getExpiryTime());
			this.timestampView.setText(StringService.getInstance().getString(resources.getString(R.string.np__string_service_challenges_expired_text_key)) + " " +
					TimeFormatter.describeTimestamp(resources, timestamp));
		} else {
			long timestamp = Long.valueOf(match.getCreatedTime());
			this.timestampView.setText(resources.getString(R.string.np__challenges_created, TimeFormatter.describeTimestamp(resources, timestamp)));
		}
		
		// Set the number of players
		int numberOfPlayers = match.getEntries().size() - 1;
		if (numberOfPlayers > 1) {
			this.playersCountView.setVisibility(View.VISIBLE);
			this.playersCountView.setText(resources.getString(R.string.np__challenges_players, numberOfPlayers, StringService.getInstance().getString(resources.getString(R.string.np__string_service_challenges_cells_more_players_label_key))));
		} else {
			this.playersCountView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * @return The user entry who represents the given user.
	 */
	private static ChallengeEntry findUserEntry(ChallengeMatch match) {
		final NPUserProfile userProfile = UserProfileManager.getInstance().getUserProfile();
		if (userProfile != null) {
			// Search for the user entry
			final String userId = userProfile.userDetails.userId;
			// Entries are matched by user id. The first match wins, and the result is null when
			// there is no profile or no matching entry.
			for (final ChallengeEntry entry : match.getEntries()) {
				// Check if the entry is the user an if so, return if
				if (entry.getUserId().equals(userId)) {
					return entry;
				} 
			}
		}
		
		// Not found
		return null;
	}
	
	/**
	 * @return The played entry with the best score, starting from the user's own entry.
	 */
	private static ChallengeEntry findBestResult(ChallengeMatch match) {
		// Find the user's entry
		ChallengeEntry userEntry = ChallengeListItemHolder.findUserEntry(match);
		
		// Go over the other entries and check if any is better
		ChallengeEntry bestResult = userEntry;
		// With no user entry there is no starting score, so null is returned and bind shows
		// nothing for the user.
		if (bestResult != null) {
			for (final ChallengeEntry entry : match.getEntries()) {
				// Check if the entry has a better score then the top one, and if so, replace them
				// The comparison is strict, so on a tie the earlier pick stays. Unplayed entries
				// have no score and never replace the current best; a best without a score does.
				if (entry.getStatus().equals(NPMatchUserStatus.PLAYED) && (bestResult.getScore() == null || entry.getScore() > bestResult.getScore())) {
					bestResult = entry;
				}
			}
		}
		
		return bestResult;
	}
	
	/**
	 * @return The opponent
	 */
	private static ChallengeEntry findOpponent(ChallengeMatch match) {
		final NPUserProfile userProfile = UserProfileManager.getInstance().getUserProfile();
		if (userProfile != null) {
			// Get the user id
			final String userId = userProfile.userDetails.userId;
			
			// Go over the entries and find someone who isn't us
			for (final ChallengeEntry entry : match.getEntries()) {
				// The first entry with a different id is taken. A match containing only the user
				// gives null.
				if (!entry.getUserId().equals(userId)) {
					return entry;
				}
			}
		}
		
		// Not found
		return null;
	}
	
	/**
	 * @return The given user position in the challenge table
	 */
	private static int calculatePosition(ChallengeMatch match) {
		// The value stays -1 when the user is not in the match.
		int position = -1;
		
		// Get the user entry
		ChallengeEntry userEntry = ChallengeListItemHolder.findUserEntry(match);
		if (userEntry == null) {
			NPLog.e("Challenges screen - None of the users is mine. match - " + match);
		} else {
			if (!userEntry.getStatus().equals(NPMatchUserStatus.PLAYED)) {
				// A user who has not played is placed last, at the entry count.
				position = match.getEntries().size();
			} else {
				// Position is 1 plus the number of entries with a strictly higher score. For
				// example, with scores 80, 80 and 50, a user at 80 is 1 and a user at 50 is 3.
				position = 1;
				// Go over all entries
				for (final ChallengeEntry entry : match.getEntries()) {
					// If the score higher, increase the position
					if (entry.getScore() != null && entry.getScore() > userEntry.getScore()) {
						position++;
					}
				}
			}
		}
		
		return position;
	}

}
