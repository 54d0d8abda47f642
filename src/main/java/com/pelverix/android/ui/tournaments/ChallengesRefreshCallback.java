/*
 * Finishes a challenge fetch started by ChallengesFragment.loadChallenges, writing straight into
 * the owner's package fields. Both outcomes stop the swipe spinner and clear the owner's loading
 * flag, so the next load can start. The loading overlay is hidden only when the load was not
 * silent. A result also replaces the adapter's rows and switches between the list and the empty
 * view.
 */
package com.pelverix.android.ui.tournaments;

import android.view.View;

import com.pelverix.android.challenges.MatchListResponse;
import com.pelverix.android.challenges.ChallengeResponse;
import com.pelverix.android.challenges.MatchManager;

final class ChallengesRefreshCallback implements MatchManager.MatchCallback {

    final ChallengesFragment owner;
    final boolean silent;

    ChallengesRefreshCallback(ChallengesFragment owner, boolean silent) {
        this.owner = owner;
        this.silent = silent;
    }

    @Override
    public final void onError() {
        this.owner.refreshLayout.setRefreshing(false);
        this.owner.loading = false;
        if (!this.silent) {
            this.owner.hideLoading();
        }
    }

    @Override
    public final void onResult(ChallengeResponse response) {
        // A null response counts as no matches, so the cleared adapter stays empty and the empty
        // view is shown.
        MatchListResponse listResponse = (MatchListResponse) response;
        owner.adapter.clear();
        if (listResponse != null) {
            owner.adapter.addAll(listResponse.getMatches());
        }
        if (owner.adapter.getCount() == 0) {
            owner.listView.setVisibility(View.INVISIBLE);
            owner.emptyView.setVisibility(View.VISIBLE);
        } else {
            owner.listView.setVisibility(View.VISIBLE);
            owner.emptyView.setVisibility(View.INVISIBLE);
        }

        owner.refreshLayout.setRefreshing(false);
        owner.loading = false;
        if (!this.silent) {
            owner.hideLoading();
        }
    }

}
