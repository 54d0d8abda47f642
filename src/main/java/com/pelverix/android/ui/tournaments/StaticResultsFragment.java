/*
 * Shows fixed results for a finished challenge match, with no live updates. The list page sets the
 * match and the request through setResults before showing this page, and both are saved to and
 * restored from the instance state bundle. The first time the page is shown with a match and an
 * empty adapter, each entry of the match becomes a row. The button always reads challenge again
 * and launches a new challenge from the stored request.
 */
package com.pelverix.android.ui.tournaments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.challenges.ChallengeEntry;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.tournament.ChallengeRequest;
import com.pelverix.android.ui.dialogs2.TournamentLauncher;

import java.util.List;

public final class StaticResultsFragment
extends ResultsFragment {

    /**
     * The source of the rows; while it is null, onShown adds none.
     */
    private ChallengeMatch match = null;
    private ChallengeRequest game = null;

    @Override
    public final void onCreate(Bundle saved){

    	super.onCreate(saved); 
    
        if(saved != null){
            this.match = (ChallengeMatch) saved.getSerializable("tournament.static.results.match");
            this.game = (ChallengeRequest) saved.getSerializable("tournament.static.results.game");
        }
    }

    /**
     * Must be called before the page is shown, because onShown reads match and the button reads
     * game.
     */
    public final void setResults(ChallengeMatch match, ChallengeRequest game){
        this.match = match;
        this.game = game;
    }
 
    @Override
    protected final boolean canPlayAgain() {
    	
    	// Always true, so the adapter's match mode is on for this page.
    	return true;
    }
    
    @Override
    protected final void onPlayerTapped(String playerId) {
    	
        // Null ids are ignored; any other tap is only logged, split between the current user and
        // other players.
        if (playerId == null) {
            return;
        }

        final NPUserProfile userProfile = UserProfileManager.getInstance().getUserProfile();
        final String myUserId = userProfile.userDetails.userId;
        
        if (playerId.equals(myUserId)) {
        	
        	Analytics.logEvent("NPA_TOURNAMENT_RESULTS_STATIC_TAPPED_ON_CURRENT_PLAYER");
        } else {
        	
        	Analytics.logEvent("NPA_TOURNAMENT_RESULTS_STATIC_TAPPED_ON_OTHER_PLAYER");
        }
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        final View root = super.onCreateView(inflater, container, savedInstanceState);
        NPButton playAgainButton = this.getPlayAgainButton();
        if (playAgainButton != null) {
            playAgainButton.setText(StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_results_button_challenge_again_key)));
            playAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.logEvent("NPA_TOURNAMENT_RESULTS_STATIC_TAPPED_NEW_CHALLENGE");
                    // With no stored request, the tap is only logged.
                    if (game != null) {
                        TournamentLauncher.launch(StaticResultsFragment.this.getActivity(), StaticResultsFragment.this.getChildFragmentManager(), game);
                    }
                }
            });
        }
                
        return root;
    }

    @Override
    public final void onSaveInstanceState(Bundle saved){

        super.onSaveInstanceState(saved);

        if(this.match != null){
            saved.putSerializable("tournament.static.results.match", this.match);
        }

        if(this.game != null){
            saved.putSerializable("tournament.static.results.game", this.game);
        }
    }

    @Override
    protected final String getTitle(){
        return(StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_results_static_title_key)));
    }

    @Override
    protected final void onShown(){
    	
    	Analytics.logEvent("NPA_TOURNAMENT_RESULTS_STATIC_DISPLAYED");
        
        if(this.match != null){
            final ResultsAdapter adapter = this.getAdapter();
            // Filling only an empty adapter keeps rows from doubling when the page is shown again.
            // A match with three entries keeps three rows, in entry order, however often onShown
            // runs.
            if(adapter.getCount() == 0){
                final List<ChallengeEntry> results = match.getEntries();
                for(ChallengeEntry result : results){
                    adapter.add(new PlayerResult(result));
                }
            }
        }
    }

    @Override
    protected final void onHidden(){

    	Analytics.logEvent("NPA_TOURNAMENT_RESULTS_STATIC_CANCELLED");
    }
}
