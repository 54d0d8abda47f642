/*
 * Fills one results-list row from a PlayerResult, setting the avatar, the 1-based position label,
 * the name, the score and the country flag. The holder keeps references to the row's child views
 * and the last avatar URL it loaded. A second bind with the same URL therefore skips the image
 * load. The score goes to one of two text views depending on whether the player is in play. A
 * missing score shows localized "not available" text chosen by match mode.
 */
package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.AppContext;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.tournament2.PlayerState;

final class ResultViewHolder {
    private final NPCircularImageView pictureView;
    private final TextView nameView;
    private final TextView positionView;
    private final ImageView flagView;
    private final TextView defaultScoreView;
    private final TextView inPlayScoreView;
    /**
     * ResultsAdapter builds a new holder on every getView, so when used there this starts null and
     * the avatar is loaded on each bind.
     */
    private String lastPictureUrl = null;

    public ResultViewHolder(View view) {
        pictureView = (NPCircularImageView) view.findViewById(R.id.np__tournament_results_list_item_picture);
        nameView = (TextView) view.findViewById(R.id.np__tournament_results_list_item_name);
        positionView = (TextView) view.findViewById(R.id.np__tournament_results_list_item_position);
        flagView = (ImageView) view.findViewById(R.id.np__tournament_results_list_item_flag);
        defaultScoreView = (TextView) view.findViewById(R.id.np__tournament_results_list_item_score_default);
        inPlayScoreView = (TextView) view.findViewById(R.id.np__tournament_results_list_item_score_in_play);
    }

    public void bind(PlayerResult result, boolean isMatchMode, Resources resources, int position) {
        final Context context = AppContext.getInstance().getContext();

        // Set the result image
        String url = result.avatarUrl;
        if (TextUtils.isEmpty(url)) {
            pictureView.setImageResource(R.drawable.np__ic_default_player_profile);
        } else if (TextUtils.isEmpty(lastPictureUrl) || !lastPictureUrl.equalsIgnoreCase(url)) {
            // Only load the image when the URL differs from the last one loaded.
            lastPictureUrl = url;
            // The comparison ignores case, so "A.png" after "a.png" is treated as the same image
            // and not reloaded.
            ImageLoader.getInstance().load(url, pictureView);
        }

        // The position is formatted into the np__results_position string, and the adapter passes
        // it already 1-based.
        this.positionView.setText(resources.getString(R.string.np__results_position, position));

        String name = result.name;
        // An empty name clears the text a recycled row had.
        if (!TextUtils.isEmpty(name)) {
            nameView.setText(name);
        } else {
            nameView.setText("");
        }

        // Only the InPlay state uses the in-play score view; every other state, including
        // Finished, uses the default one.
        boolean inPlay = (result.status == PlayerState.InPlay);
        if (inPlay) {
            // In play
            defaultScoreView.setVisibility(View.GONE);
            inPlayScoreView.setVisibility(View.VISIBLE);
        } else {
            // default
            inPlayScoreView.setVisibility(View.GONE);
            defaultScoreView.setVisibility(View.VISIBLE);
        }

        // A score is shown only for InPlay or Finished players, so a Forfeit entry with a score of
        // 120 still gets the not-available text. intValue truncates, so 99.7 shows as "99".
        Float score = (inPlay || result.status == PlayerState.Finished) ? result.score : null;
        String scoreText;
        if (score != null) {
            scoreText = String.valueOf(score.intValue());
        } else {
            // The resource string is only a key, and StringService turns it into the displayed
            // text.
            int scoreNAResId = isMatchMode
                    ? R.string.np__string_service_results_match_score_not_available_text_key
                    : R.string.np__string_service_results_random_score_not_available_text_key;
            scoreText = StringService.getInstance().getString(resources.getString(scoreNAResId));
        }

        // Both views get the same text, so whichever one is visible is current.
        inPlayScoreView.setText(scoreText);
        defaultScoreView.setText(scoreText);

        String countryCode = result.countryCode;
        // Flags use the same "np__flag_" naming as the loading view, and a result of 0 means no
        // matching drawable.
        final int resId = resources.getIdentifier("np__flag_" + countryCode, "drawable", context.getPackageName());
        // Without a matching flag drawable the view shows none, not the image a recycled row had.
        if (resId != 0) {
            flagView.setImageResource(resId);
        } else {
            flagView.setImageDrawable(null);
        }
    }
}
