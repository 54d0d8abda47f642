/*
 * Handles a tap on a results row. It passes the player id to the owning fragment's onPlayerTapped,
 * then shows a loading overlay while ProfileDialogHelper fetches and shows that player's profile.
 * It hides the overlay afterwards and shows an alert if the fetch failed.
 */
package com.pelverix.android.ui.tournaments;

import android.view.View;
import android.widget.AdapterView;

import com.pelverix.android.R;
import com.pelverix.android.ui.profile.ProfileDialogHelper;

final class ResultsItemClickListener implements AdapterView.OnItemClickListener {

    final ResultsFragment owner;

    ResultsItemClickListener(ResultsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        owner.onPlayerTapped(((PlayerResult) owner.adapter.getItem(position)).playerId);
        owner.showLoading(R.string.np__string_service_status_loading_label_key);
        // The row is read again at the same position to get the id for the profile lookup.
        ProfileDialogHelper.showProfile(((PlayerResult) owner.adapter.getItem(position)).playerId, owner.getChildFragmentManager(), new ProfileDialogHelper.ProfileResultCallback() {
            @Override
            public final void onResult(boolean success) {
                owner.hideLoading();
                if (!success) {
                    owner.showAlertMessage(R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
                }
            }
        });
    }

}
