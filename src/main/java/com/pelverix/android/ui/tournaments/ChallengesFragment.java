/*
 * Lists the user's challenge matches and routes taps on them. Each time the page is shown, it asks
 * MatchManager for matches. ChallengesRefreshCallback then fills the adapter and switches between
 * the list and the empty view, reaching the loading flag and views through package fields. A tap
 * builds a Buddies-mode ChallengeRequest for the match and either joins the challenge or shows a
 * StaticResultsFragment. A long press archives a finished match, and pull-to-refresh forces a
 * silent reload. Arguments made by createArguments can open an ActiveResultsFragment as soon as
 * the view is created.
 */
package com.pelverix.android.ui.tournaments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.challenges.ChallengeEntry;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.challenges.MatchManager;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.tournament.ChallengeRequest;
import com.pelverix.android.tournament.Tournament;
import com.pelverix.android.ui.base.BasePageFragment;
import com.pelverix.android.ui.dialogs2.TournamentLauncher;
import com.pelverix.android.ui.invite.InviteFriendsDialog;

import java.util.ArrayList;
import java.util.List;

public final class ChallengesFragment
extends BasePageFragment
implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Chooses, through createArguments, whether the view opens on the challenge list or goes
     * straight to live results.
     */
    public static enum TournamentPage {
        Default, Results
    }

    /**
     * These fields are package visible so ChallengesRefreshCallback can update the views and the
     * loading flag.
     */
    ListView listView;
    ChallengeListAdapter adapter;
    View emptyView;
    SwipeRefreshLayout refreshLayout;
    /**
     * Set while a fetch is in flight; loadChallenges returns at once while it is true, and the
     * callback clears it on result or error.
     */
    boolean loading = false;

    /**
     * Writes into the given bundle and returns that same bundle. A null page or game leaves its
     * key unset, and without screen_type the list is shown normally.
     */
    public static Bundle createArguments(TournamentPage page, ChallengeRequest game, Bundle args){
        if(page != null){
            args.putSerializable("screen_type", page);   
        }
        if(game != null){
            args.putSerializable("tournamentGame", game);
        }
        return(args);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View root = inflater.inflate(R.layout.np__fragment_tab_challenges, container, false);
        this.listView = (ListView) root.findViewById(R.id.np__challenges_list);

        this.adapter = new ChallengeListAdapter(this.getActivity());

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id){

                // Get the match for the selected item and its tournament ID
                final ChallengeMatch match = (ChallengeMatch) adapterView.getItemAtPosition(position);
                final int tournamentId = match.getTournamentId();

                Tournament tournament = null;

                List<Tournament> selectedTournaments = null;
                NPUserProfile userProfile = UserProfileManager.getInstance().getUserProfile();
                
                // tournament stays null when there is no profile, the profile has no tournament
                // list or no tournament matches the match's ID.
                if (null != userProfile && null != (selectedTournaments = userProfile.gameDetails.tournaments)) {
                	
                	// Tournament IDs are compared as int values, and the first tournament with
                	// that ID is used.
                	for ( Tournament t : selectedTournaments ) {
                		
                		if (t.getId() == tournamentId) {
                			
                			tournament = t;
                			break;
                		}
                	}
                }

                ArrayList<String> opponentIds = null;
                final NPUserProfile currentProfile = UserProfileManager.getInstance().getUserProfile();
                if (currentProfile != null) {
                    String userId = currentProfile.userDetails.userId;
                    opponentIds = new ArrayList<String>();
                    // Each entry whose user id differs, ignoring case, from the current user
                    // counts as an opponent. With entries for the current user and for B, buddies
                    // becomes [B]. Without a profile, buddies stays null.
                    for (ChallengeEntry challengeEntry : match.getEntries()) {
                        String challengePlayerId = challengeEntry.getUserId();
                        if (!challengePlayerId.equalsIgnoreCase(userId)) {
                            opponentIds.add(challengePlayerId);
                        }
                    }
                }

                // The request always uses Buddies mode, even when no tournament was found.
                ChallengeRequest game = new ChallengeRequest();
                game.tournament = tournament;
                game.buddies = opponentIds;
                game.matchId = match.getMatchId();
                game.mode = ChallengeRequest.ChallengeMode.Buddies;

                // Open the challenge if it can still be played, otherwise show its results
                if(ChallengeStatusUtils.canUserPlay(match)){
                    Analytics.logEvent("NPA_CHALLENGES_TAPPED_NEW_CHALLENGE_INFO");
                    TournamentLauncher.joinChallenge(ChallengesFragment.this.getActivity(), ChallengesFragment.this.getChildFragmentManager(), game);
                } else {
                    Analytics.logEvent("NPA_CHALLENGES_TAPPED_COMPLETED_CHALLENGE_INFO");
                    final StaticResultsFragment resultsFragment = new StaticResultsFragment();
                    resultsFragment.setResults(match, game);
                    ChallengesFragment.this.showPage(resultsFragment);
                }

            }
        });

        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id){

                // Get the match for the selected item
                final ChallengeMatch match = (ChallengeMatch) adapterView.getItemAtPosition(position);

                // Only allow archiving finished tournaments
                if(!ChallengeStatusUtils.canUserPlay(match)){

                    Analytics.logEvent("NPA_CHALLENGES_ARCHIVE_CHALLENGE");
                    // The match id is boxed to Integer for archiveMatch, and the row is removed
                    // from the local adapter right after the call.
                    MatchManager.getInstance().archiveMatch(Integer.valueOf(match.getMatchId()));
                    ChallengesFragment.this.adapter.remove(match);
                }

                // Returning true consumes the long press even when nothing was archived, so no
                // item click follows it.
                return true;
            }
        });


        this.emptyView = root.findViewById(R.id.np__challenges_list_empty_view);
        final TextView emptyViewText = (TextView) this.emptyView.findViewById(R.id.np__challenges_list_empty_view_text);
        StringService stringService = StringService.getInstance();
        emptyViewText.setText(stringService.getString(this.getResources().getString(R.string.np__string_service_challenges_empty_state_bubble_label_key)));

        this.refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.np__challenges_swiped_tab_container);
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorSchemeResources(R.color.np__palette_dark_blue,
                R.color.np__palette_dark_blue_transparent,
                R.color.np__transparent_background,
                R.color.np__transparent_background_light);

        this.listView.setAdapter(this.adapter);

        final Bundle args = this.getArguments();
        if(args != null){
            if(args.containsKey("screen_type")){
                // A Results page opens ActiveResultsFragment on top with the passed game, which
                // may be null.
                if(((TournamentPage) args.getSerializable("screen_type")).equals(TournamentPage.Results)){
                    ChallengeRequest game = null;
                    if(args.containsKey("tournamentGame")){
                        game = (ChallengeRequest) args.getSerializable("tournamentGame");
                    }

                    final ActiveResultsFragment resultsFragment = new ActiveResultsFragment();
                    resultsFragment.setGame(game);
                    this.showPage(resultsFragment);

                    // Clearing the arguments stops a later view recreation from opening the
                    // results page a second time.
                    this.getArguments().clear();
                }
            }
        }

        this.listView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState){
            }
            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
                // Measures where the first visible row's top edge sits relative to the list's top.
                int topOffset = 0;
                if (listView != null && listView.getChildCount() != 0) {
                    topOffset = listView.getChildAt(0).getTop();
                }

                // Pull-to-refresh is enabled only at the very top of the list. With the first row
                // scrolled up by 12 pixels, its top is -12 and refresh is disabled, so a downward
                // swipe scrolls the list instead.
                refreshLayout.setEnabled(firstVisibleItem == 0 && topOffset >= 0);
            }
        });

        // The inflated root is passed to the base class as the container, and the base class's
        // return value becomes this fragment's view.
        return(super.onCreateView(inflater, (ViewGroup) root, savedInstanceState));
    }

    @Override
    public final void onShown(){
        Analytics.logEvent("NPA_CHALLENGES_DISPLAYED");
        // Loads started by showing the page are unforced and show the loading overlay.
        this.loadChallenges(false, false);
    }

    @Override
    protected final void onHidden(){
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        inflater.inflate(R.menu.np__menu_challenges_action_bar, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item){

        if(item.getItemId() == R.id.np__challenges_action_bar_invite_friends_button){
            Analytics.logEvent("NPA_CHALLENGES_INVITE_BUDDIES_PRESSED");
            InviteFriendsDialog dialogFragment = new InviteFriendsDialog();
            dialogFragment.show(this.getFragmentManager(), "NPDialogFragmentInviteFriends");

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void configureMenu(Menu menu, boolean isShown){
        final MenuItem item = menu.findItem(R.id.np__challenges_action_bar_invite_friends_button);
        if(item != null){
            // The invite button is visible only while this page is the shown one.
            item.setVisible(isShown);
        }
    }

    @Override
    protected final boolean showsOptionsMenu(){
        return(true);
    }

    @Override
    protected final String getTitle(){
        return(StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_tab_bar_title_challenges_key)));
    }
    @Override
    protected final int getIconResource(){
        return(R.drawable.np__ic_action_bar_logo);
    }
    /**
     * force is passed straight to fetchMatches. silent skips the loading overlay here, and the
     * callback then skips hiding it, since the swipe layout's own spinner shows progress.
     */
    private void loadChallenges(boolean force, final boolean silent){
        if (loading) {
            return;
        }
        loading = true;
        if (!silent) {
            this.showLoading(R.string.np__string_service_status_loading_label_key);
        }
        final MatchManager matchManager = MatchManager.getInstance();
        matchManager.fetchMatches(force, new ChallengesRefreshCallback(ChallengesFragment.this, silent));
    }

    @Override
    public final void onRefresh(){
        Analytics.logEvent("NPA_CHALLENGES_PULL_TO_REFRESH");

        // Pull-to-refresh loads with force and silent both true, so no loading overlay appears
        // over the swipe spinner.
        this.loadChallenges(true, true);
    }

}
