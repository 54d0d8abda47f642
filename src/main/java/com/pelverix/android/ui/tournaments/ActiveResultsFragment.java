/*
 * Shows live standings for a tournament or challenge the user is playing, and keeps them current.
 * When the page is shown, it fills the shared results adapter from TournamentService's player
 * list. It also registers a listener, so that each tournament pulse runs the same refresh again.
 * Leaving the page, or tapping the button, disconnects the service and removes that listener. The
 * ChallengeRequest given through setGame, or restored from saved state, decides whether the button
 * reads challenge again or play again, and it is the request handed to TournamentLauncher on a
 * tap.
 */
package com.pelverix.android.ui.tournaments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.tournament.ChallengeRequest;
import com.pelverix.android.tournament.NPTournamentGameModeType;
import com.pelverix.android.tournament.TournamentListener;
import com.pelverix.android.tournament.TournamentService;
import com.pelverix.android.tournament2.TournamentPlayer;
import com.pelverix.android.ui.dialogs2.TournamentLauncher;

import java.util.ArrayList;
import java.util.List;

public final class ActiveResultsFragment
extends ResultsFragment {

    /**
     * Created on the first onShown; while it is non-null, onShown neither refreshes nor registers
     * again.
     */
    private TournamentListener pulseListener = null;
    /**
     * Kept across recreation under the bundle key written in onSaveInstanceState and read in
     * onCreate; it stays null when neither setGame nor saved state supplied it.
     */
    private ChallengeRequest game = null;
    /**
     * Computed in onCreateView from game and read later by the click listener, so the logged event
     * matches the text the button showed.
     */
    private boolean challengeMode = false;

    @Override
    public final void onCreate(Bundle saved) {

        super.onCreate(saved);

        if (saved != null) {
            game = (ChallengeRequest) saved.getSerializable("tournament.active.results.game");
        }
    }

    public final void setGame(ChallengeRequest game){
        this.game = game;
    }
    
    @Override
    protected final boolean canPlayAgain(){
    	
    	if (null == this.game) {
    		
    		return false;
    	}
    	
    	// True for a Buddies challenge, or for a tournament whose game mode is the async mode; any
    	// other mode with a null tournament gives false. The base adapter reaches this through its
    	// match mode source.
    	if (this.game.mode == ChallengeRequest.ChallengeMode.Buddies || (null != this.game.tournament && this.game.tournament.getGameMode() == NPTournamentGameModeType.NPAsyncMode)) {
    		return true;
    	} else {
    		return false;
    	}
    }

    @Override
    protected final void onPlayerTapped(String playerId){
    	
        // Taps only feed analytics here; the profile dialog is opened by the shared item click
        // listener.
        if (playerId == null) {
            return;
        }

        final NPUserProfile userProfile = UserProfileManager.getInstance().getUserProfile();
        final String myUserId = userProfile.userDetails.userId;
        
        if (playerId.equals(myUserId)) {
        	
        	Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_TAPPED_ON_CURRENT_PLAYER");
        } else {
        	
        	Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_TAPPED_ON_OTHER_PLAYER");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        final View root = super.onCreateView(inflater, container, savedInstanceState);
        NPButton playAgainButton = this.getPlayAgainButton();
        if (playAgainButton != null) {
            // A null game counts as no challenge, so the button then shows the play again text.
            challengeMode = game != null && game.mode == ChallengeRequest.ChallengeMode.Buddies;
            if (challengeMode) {
                playAgainButton.setText(StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_results_button_challenge_again_key)));
            } else {
                playAgainButton.setText(StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_results_button_play_again_key)));
            }
            playAgainButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public final void onClick(View v){
                    if (challengeMode) {
                        Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_TAPPED_NEW_CHALLENGE");
                    } else {
                        Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_TAPPED_PLAY_AGAIN");
                    }
                    // Disconnects the service and drops the pulse listener before the launcher
                    // takes over.
                    ActiveResultsFragment.this.unregisterPulse();
                    TournamentLauncher.launch(ActiveResultsFragment.this.getActivity(), ActiveResultsFragment.this.getChildFragmentManager(), game);
                }
            });
        }

        return(root);
    }

    @Override
    public final void onSaveInstanceState(Bundle saved){

        super.onSaveInstanceState(saved);

        // Only a non-null game is written, so otherwise onCreate finds no key and game stays null.
        if (game != null) {
            saved.putSerializable("tournament.active.results.game", game);
        }
    }

    @Override
    protected final void onShown(){
    	
    	Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_DISPLAYED");
    	
        // Keeps a second listener from being registered when the page is shown again; the first
        // refresh runs before registration, so the list fills without waiting for a pulse.
        if(this.pulseListener == null){

            this.refreshResults();

            this.pulseListener = new TournamentListener() {

                @Override
                public final void onReceiveTournamentPulse() {
                    ActiveResultsFragment.this.refreshResults();
                }
            };

            TournamentService.getInstance().addListener(this.pulseListener);
        }
    }

    @Override
    public final void onPageLeft(){

        super.onPageLeft();

        this.unregisterPulse();
    }

    private void unregisterPulse(){
        final TournamentService tournamentService = TournamentService.getInstance();
        if(tournamentService == null){
            return;
        }

        // The service is disconnected whether or not a listener was ever registered.
        tournamentService.disconnect();


        if(this.pulseListener != null){
            tournamentService.removeListener(pulseListener);
        }
    }

    @Override
    protected final void onHidden(){
    
    	Analytics.logEvent("NPA_TOURNAMENT_RESULTS_ACTIVE_CANCELLED");
    }

    @Override
    protected final String getTitle(){
        return(StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_results_active_title_key)));
    }
    /**
     * Rebuilds the adapter from the service's current players. An empty adapter gets every row
     * added. When the count is the same, rows are reordered and replaced in place. When the count
     * differs, the adapter is cleared and refilled. notifyDataSetChanged runs only if something
     * moved or changed.
     */
    @SuppressWarnings("unchecked")
    private void refreshResults(){
        final TournamentService service = TournamentService.getInstance();
        final List<TournamentPlayer> results = service.getPlayers();
        final ArrayList<PlayerResult> convertedResults = new ArrayList<PlayerResult>(results.size());
        for(TournamentPlayer result : results){
            convertedResults.add(new PlayerResult(result));
        }
        boolean changed = false;

        final ResultsAdapter adapter = this.getAdapter();
        final int currentCount = adapter.getCount();
        if(currentCount == 0){
            adapter.addAll(convertedResults);
            changed = true;
        } else {
            if(currentCount == convertedResults.size()){
                // we can use existing items
                int currentPos = 0;
                for(PlayerResult result : convertedResults){

                    final String id = result.playerId;
                    final PlayerResult existing = (PlayerResult) adapter.getItem(currentPos);
                    // Example: rows [A,B,C] and new list [B,A,C]. At position 0, B differs from A,
                    // so the search finds B at index 1, removes it to leave [A,C] and inserts it
                    // at 0, giving [B,A,C]. Position 1 then matches A and only its score and
                    // status are compared.
                    if(!TextUtils.equals(id, existing.playerId)){
                        // move the player's entry to the current position
                        boolean found = false;
                        for(int iteration = 0; iteration < currentCount; iteration++){
                            final PlayerResult potential = (PlayerResult) adapter.getItem(iteration);
                            if(TextUtils.equals(id, potential.playerId)){
                                found = true;
                                adapter.remove(potential);
                                adapter.insert(result, currentPos);
                                changed = true;
                                break;
                            }
                        }

                        // The incoming id is not among the current rows, so the row at this
                        // position is left as it was and only an error is logged.
                        if(!found){
                            NPLog.e("didReceiveResults: ERROR - Got result on an unknown player with id " + id);
                        }
                    } else if((result.score == null ? existing.score != null : !result.score.equals(existing.score)) || (result.status != existing.status)){
                        adapter.remove(existing);
                        adapter.insert(result, currentPos);
                        changed = true;
                    }

                    currentPos++;
                }
            } else {
                // Players joined or left: the rows are rebuilt from the new list.
                adapter.clear();
                adapter.addAll(convertedResults);
                changed = true;
            }
        }

        if(changed){
            adapter.notifyDataSetChanged();
        }
    }
}
