/*
 * Adapts a match-manager reply for an async challenge to a ChallengeResultCallback. A non-null
 * created-challenge response reports its match id as success, while a null response or an error
 * reports failure.
 */
package com.pelverix.android.ui.dialogs2;

import com.pelverix.android.challenges.ChallengeCreatedResult;
import com.pelverix.android.challenges.ChallengeResponse;
import com.pelverix.android.challenges.MatchManager;

/*package*/ final class AsyncChallengeCallback implements MatchManager.MatchCallback {
    
    private final TournamentLauncher.ChallengeResultCallback callback;
    
    /*package*/ AsyncChallengeCallback(final TournamentLauncher.ChallengeResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(ChallengeResponse response) {
        // The cast assumes every non-null response is a ChallengeCreatedResult; any other subtype
        // would throw ClassCastException here instead of reaching onFailure.
        ChallengeCreatedResult challengeCreatedResult = (ChallengeCreatedResult) response;
        if (challengeCreatedResult != null) {
            callback.onSuccess(challengeCreatedResult.getMatchId());
        } else {
            callback.onFailure();
        }
    }
    
    @Override
    public void onError() {
        callback.onFailure();
    }
    
}
