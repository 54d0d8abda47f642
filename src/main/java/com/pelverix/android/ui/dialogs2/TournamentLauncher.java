package com.pelverix.android.ui.dialogs2;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.challenges.MatchManager;
import com.pelverix.android.events.ChallengeSentEvent;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.tournament.ChallengeRequest;
import com.pelverix.android.tournament.NPTournamentGameModeType;
import com.pelverix.android.tournament.Tournament;
import com.pelverix.android.ui.base.DialogUtils;
import com.pelverix.android.ui.base.ImmersiveProgressDialog;
import com.pelverix.android.ui.dialogs.SignUpLauncher;
import com.pelverix.android.ui.tournaments.TournamentLoadingFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Static entry points that pick a tournament and create a challenge when needed. They then show
 * the TournamentLoadingFragment for the request.
 */
public final class TournamentLauncher {

    /**
     * A entry point to create and launch a random tournament game. This method will start from choosing
     * the game mode in {@link GameModeDialog} and continue to the {@link TournamentLoadingFragment}
     * 
     * @param activity
     *            The host activity
     * @param fragmentManager
     *            The host's fragment manager
     */
    public static void launchRandom(final Activity activity, final FragmentManager fragmentManager) {
        // The request is completed later: the selection callback fills in the tournament before
        // the challenge is created.
        final ChallengeRequest request = new ChallengeRequest();
        request.mode = ChallengeRequest.ChallengeMode.Random;
        
        launchGameModeChooser(fragmentManager, new TournamentSelectionCallback() {
            @Override
            public void onTournamentSelected(Tournament selectedTournament) {
                request.tournament = selectedTournament;
                createChallenge(activity, fragmentManager, request);
            }
        });
    }

    /**
     * Send challenges to a list of buddies.
     * 
     * @param activity
     *            The host activity
     * @param fragmentManager
     *            The host's fragment manager
     * @param buddies
     *            A list of buddies to challenge
     */
    public static void launchBuddies(final Activity activity, final FragmentManager fragmentManager, final ArrayList<String> buddies) {
        // A buddies request starts without a tournament, so launch always lets the user choose one
        // first.
        ChallengeRequest request = new ChallengeRequest();
        request.mode = ChallengeRequest.ChallengeMode.Buddies;
        request.buddies = buddies;
        request.tournament = null;
        request.matchId = null;
        launch(activity, fragmentManager, request);
    }

    /**
     * Creates the challenge of the given request, letting the user choose a game mode first
     * when the request has no tournament yet.
     */
    public static void launch(final Activity activity, final FragmentManager fragmentManager, final ChallengeRequest challengeRequest) {
        
        if (challengeRequest == null) {
        	return;
        }
        
        // Cleared so an id from an earlier run is never reused. Buddies and async creation set it
        // again on success.
        challengeRequest.matchId = null;
        
        // When the active list is null, the chooser never calls back, so nothing is launched.
        if (challengeRequest.tournament == null) {
            launchGameModeChooser(fragmentManager, new TournamentSelectionCallback() {
                @Override
                public void onTournamentSelected(Tournament selectedTournament) {
                    challengeRequest.tournament = selectedTournament;
                    createChallenge(activity, fragmentManager, challengeRequest);
                }
            });
        } else {
            createChallenge(activity, fragmentManager, challengeRequest);
        }
    }
    
    /**
     * Joins the challenge of the given request if its tournament is supported, otherwise shows an alert.
     */
    public static void joinChallenge(Activity activity, FragmentManager fragmentManager ,final ChallengeRequest request) {
        // We need to know (from the ChallengeRequest object) what tournament we need to play in
        if (request.tournament == null) {
            NPLog.e("Could not join a challenge without a valid tournament game. Abort!");
            return;
        }

        final Tournament selectedTournament = request.tournament;

        // Check if the tournament mode is supported
        boolean tournamentSupported = false;
        // A tournament is supported only if its id appears in the active list. A null list means
        // not supported.
        List<Tournament> activeTournaments = UserProfileManager.getInstance().getUserProfile().gameDetails.getSupportedTournaments();
        if (activeTournaments != null) {
            for (Tournament activeTournament : activeTournaments) {
                if (activeTournament.getId() == selectedTournament.getId()) {
                    tournamentSupported = true;
                    break;
                }
            }
        }

        if (tournamentSupported) {
            showLoadingDialog(fragmentManager, request);
        } else {
            // The host listener's message comes first. A null or empty message falls back to the
            // localized default text.
            String message = Nextpeer.getNextpeerListener().onNotSupportsTournamentMessageWithId(selectedTournament.getPublicId());
            if (TextUtils.isEmpty(message)) {
                Resources resources = activity.getResources();
                final String key = resources.getString(R.string.np__string_service_challenges_alerts_game_mode_not_supported_msg_label_key);
                message = StringService.getInstance().getString(key);
            }
            DialogUtils.showAlert(activity, null, message, 0, 0, null, null);
        }
    }

    /**
     * Creates the challenge of the request, then shows the tournament loading dialog.
     */
    private static void createChallenge(final Activity activity, final FragmentManager fragmentManager, final ChallengeRequest request) {
        if (request == null) {
        	return;
        }
        
        // A buddies game? easy treat
        if (request.mode == ChallengeRequest.ChallengeMode.Buddies) {
            // Start the progress dialog
            final int creatingLabelKey = R.string.np__string_service_challenges_status_creating_label_key;
            String progressMessage = null;
            if (creatingLabelKey > 0) {
                Resources resources = activity.getResources();
                progressMessage = StringService.getInstance().getString(resources.getString(creatingLabelKey));
            }
            // Dismissed on both success and failure of the match creation.
            final ImmersiveProgressDialog progressDialog = DialogUtils.showProgress(activity, progressMessage);
            
            final Tournament selectedTournament = request.tournament;
            final ArrayList<String> buddies = request.buddies; 
            final ChallengeResultCallback resultCallback = new ChallengeResultCallback() {
                
                @Override
                public void onSuccess(Integer challengeId) {
                    progressDialog.dismiss();
                    request.matchId = challengeId;
                    showLoadingDialog(fragmentManager, request);
                }
                
                @Override
                public void onFailure() {
                    progressDialog.dismiss();
                    DialogUtils.showAlertFromResources(activity, 0, R.string.np__string_service_challenges_status_creation_failed_label_key, 0, 0, null, null);
                }
            };
            // request.tournament is non-null here because launch fills it before calling
            // createChallenge.
            MatchManager.getInstance().createMatch(buddies, selectedTournament.getId(), new BuddiesChallengeCallback(resultCallback));
            
        // Async challenges require a signed-in user
        } else if (request.tournament.getGameMode().equals(NPTournamentGameModeType.NPAsyncMode)) {
            AccountManager accountManager = AccountManager.getInstance();
            if (accountManager.isLoggedIn()) {
                createAsyncChallenge(activity, fragmentManager, request);
            } else {
                // The challenge is created only when sign-up completes. Otherwise nothing further
                // happens.
                SignUpLauncher.showSignUp(SignUpLauncher.ActionType.ASYNC_CHALLENGE, fragmentManager, new SignUpLauncher.SignUpCallback() {
                    
                    @Override
                    public void onCompleted() {
                        createAsyncChallenge(activity, fragmentManager, request);
                    }
                });
            }
        } else {
            // Requests that are neither buddies nor async skip creation and reach the loading
            // dialog with matchId null.
            showLoadingDialog(fragmentManager, request);
        }
    }
    
    /**
     * Creates an async challenge for the request's tournament, then shows the tournament loading dialog.
     */
    private static void createAsyncChallenge(final Activity activity, final FragmentManager fragmentManager, final ChallengeRequest request) {        
        final Tournament selectedTournament = request.tournament; 
        final ChallengeResultCallback resultCallback = new ChallengeResultCallback() {
            
            @Override
            public void onSuccess(Integer challengeId) {
                request.matchId = challengeId;
                showLoadingDialog(fragmentManager, request);
            }
            
            @Override
            public void onFailure() {
                DialogUtils.showAlertFromResources(activity, 0, R.string.np__string_service_challenges_status_async_creation_failed_label_key, 0, 0, null, null);
            }
        };
        // Unlike the buddies path, no progress dialog is shown while the match is created.
        MatchManager.getInstance().createRandomMatch(selectedTournament.getId(), new AsyncChallengeCallback(resultCallback));
    }
    
    /**
     * Shows the tournament loading dialog for the request.
     */
    private static void showLoadingDialog(final FragmentManager fragmentManager, final ChallengeRequest request) {
        
        // Announce that a buddies challenge was sent
        if (request.mode == ChallengeRequest.ChallengeMode.Buddies) {
            // Posted only for buddies requests, after the server has created the match.
            EventBus.getDefault().post(new ChallengeSentEvent());
        }

        // Create the dialog and show it!
        final TournamentLoadingFragment tournamentLoadingFragment = new TournamentLoadingFragment();
        // The whole request, including any matchId, reaches the fragment through its arguments
        // bundle.
        tournamentLoadingFragment.setArguments(TournamentLoadingFragment.putTournamentGameInBundle(request, new Bundle()));
        tournamentLoadingFragment.show(fragmentManager, "NPDialogFragmentTournamentLoading");
    }

    /**
     * Shows the {@link GameModeDialog} to choose which game mode to play when there is more than one,
     * otherwise selects the only one.
     */
    private static void launchGameModeChooser(final FragmentManager fragmentManager, final TournamentSelectionCallback tournamentSelectionCallback) {
        final List<Tournament> tournaments = UserProfileManager.getInstance().getUserProfile().gameDetails.getSupportedTournaments();
        // The callback is never invoked here, so the caller's flow stops silently.
        if (tournaments == null) {
            // No tournaments to choose from
        } else if (tournaments.size() > 1) {   
            final GameModeDialog tournamentsSelectionDialogFragment = new GameModeDialog();
            tournamentsSelectionDialogFragment.showDialog(fragmentManager,
                    "NPDialogFragmentGameMode",
                    new GameModeDialog.OnGameModeSelectedListener() {

                        @Override
                        public void onSelected(Tournament selected) {
                            tournamentSelectionCallback.onTournamentSelected(selected);
                        }
                    });
        } else {
            // With a single tournament, it is picked directly without showing the dialog.
            tournamentSelectionCallback.onTournamentSelected(tournaments.get(0));
        }
    }
    
    private static interface TournamentSelectionCallback {

        /**
         * Tells the host that the game was selected
         * 
         * @param selectedTournament
         *            The selected tournament
         */
        void onTournamentSelected(Tournament selectedTournament);

    }
    
    /*package*/ static interface ChallengeResultCallback {
        
        /**
         * Receives the match id returned by MatchManager.
         */
        void onSuccess(final Integer challengeId);
        void onFailure();
        
    }
}
