package com.pelverix.android.ui.tournaments;

import de.greenrobot.event.EventBus;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Task;
import com.pelverix.android.NextpeerActivity;
import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.events.CancelLoadingEvent;
import com.pelverix.android.leaderboard.LeaderboardManager;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPGridLayout;
import com.pelverix.android.open.ui.NPProgressWheel;
import com.pelverix.android.profile.NPUserProfile.UserDetails;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.tournament.ChallengeRequest;
import com.pelverix.android.tournament.ChallengeRequest.ChallengeMode;
import com.pelverix.android.tournament.NPTournamentGameModeType;
import com.pelverix.android.tournament.TournamentListener;
import com.pelverix.android.tournament.TournamentService;
import com.pelverix.android.tournament2.PlayerType;
import com.pelverix.android.tournament2.TournamentPlayer;
import com.pelverix.android.ui.base.BaseDialogFragment;
import com.pelverix.android.ui.elements.DialogHelper;
import com.pelverix.android.ui.elements.DialogHelper.DialogType;
import com.pelverix.android.ui.tournaments.LoadingPlayerItemView.PlayerItemSize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * Displays the loading screen - before joining a tournament once its starting. 
 */
public final class TournamentLoadingFragment extends BaseDialogFragment {
	
	private ChallengeRequest tournamentGame;

	private TournamentService tournamentManager;

	NPGridLayout opponentsGrid;

	private TextView footerTextView;

	private FrameLayout currentPlayerContainer;

	/**
	 * Entries are opponent user ids, not display names. The head of the list is the next player
	 * moved into the grid when a grid slot frees up.
	 */
	private List<String> pendingPlayerIds; // This list is used to keep a list of players waiting to enter the room so that they can 
											 // be added as previous players will be removed.

	private LoadingPlayerItemView currentPlayerView;

	private TextView countDownTextView;
	
	private Timer buddyWaitTimer;
	
	CountDownTimer countDownTimer;

	private TextView opponentsIndicatorTextView;

	private ImageView opponentsIndicatorImageView;

	private RelativeLayout opponentsGridContainer;

	RelativeLayout countDownContainer;

	private ValueAnimator rotationAnimator;

	private boolean connectCalled = false;

	private boolean roomLocked = false;

	long countDownSeconds = 0L;
	
	NPProgressWheel progressWheel;
	
	private boolean largeScreen = false;
	
	private Timer indicatorTimer;

	View opponentsIndicatorContainer;
	
	private RelativeLayout syncWaitLayout;

	private TextView syncWaitMessageView;
	
	private NPButton syncWaitCancelButton;
	
	private NPButton syncWaitContinueButton;

	/**
	 * Binds the given serialized tournament game into the given bundle.
	 * @param tournamentGame The tournament game to bind the bundle.
	 */
	public static Bundle putTournamentGameInBundle(final ChallengeRequest tournamentGame, final Bundle bundle) {
		if (tournamentGame == null) {
			throw new IllegalArgumentException("putTournamentGameInBundle has to accept tournamentGame, not null");
		}
		
		// The key must match the one onCreate reads. The same bundle is returned so calls can be
		// chained.
		bundle.putSerializable("selectedTournamentGame", tournamentGame);
		
		return bundle;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle arguments = getArguments();
		
		if (arguments == null) {
			// The fragment cannot work without its tournament game, so it fails early.
			throw new IllegalArgumentException("No arguments were given.");
		}
		
		// A missing key or a null value both end in the exception below.
		this.tournamentGame = (arguments != null && arguments.containsKey("selectedTournamentGame") ? (ChallengeRequest) arguments.getSerializable("selectedTournamentGame") : null);
		
		if (this.tournamentGame == null) {
			throw new IllegalArgumentException("No given serialized tournament game was given.");
		}
		
		this.tournamentManager = TournamentService.getInstance();
		this.pendingPlayerIds = new ArrayList<String>();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		EventBus.getDefault().register(this);
		
		final int screenLayout = getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Must be set before onResume, which uses it to size the player views.
		this.largeScreen = screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Analytics.logEvent("NPA_TOURNAMENT_LOADING_DISPLAYED");
		
		// Built only on the first resume, so returning to the screen does not add a second copy of
		// the local player.
		if (this.currentPlayerView == null) {
			final UserDetails userDetails = UserProfileManager.getInstance().getUserProfile().userDetails;
			
			String tournamentPlayerAvatar = null;
			if (AccountManager.getInstance().isLoggedIn()) {
				tournamentPlayerAvatar = userDetails.imageUrl;
			}
			
			final TournamentPlayer currentPlayer = new TournamentPlayer(userDetails.userId,
																		PlayerType.Human,
																		userDetails.name,
																		tournamentPlayerAvatar,
																		userDetails.countryCode,
																		userDetails.gameExperience,
																		userDetails.level);
			
			PlayerItemSize size = PlayerItemSize.M;
			if (this.largeScreen) {
				size = PlayerItemSize.L;
			}
			
			this.currentPlayerView = createPlayerView(currentPlayer, size);
			
			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			this.currentPlayerContainer.addView(this.currentPlayerView, layoutParams);
		}
		
		// onResume runs on every resume, but the listener, the mode-specific UI and connect must
		// happen only once per fragment. Otherwise the same room events would be handled twice.
		if (this.connectCalled) {
			NPLog.d("connectToTournament called more than once, ignoring this call.");
			return;
		}
		
		this.connectCalled = true;
		
		// The listener is registered before connect so that room callbacks fired during connect
		// are not lost.
		this.tournamentManager.addListener(this.roomListener);
		
		resetCountDown();
		
		if (this.tournamentGame != null && this.tournamentGame.tournament != null) {
			switch (this.tournamentGame.tournament.getGameMode()) {
				case NPHybridMode:	{
										if (this.tournamentGame.mode == ChallengeMode.Buddies) {
											cancelBuddyWaitTimer();
											
											this.buddyWaitTimer = new Timer();
											this.buddyWaitTimer.schedule(new TimerTask() {
												@Override
												public void run() {							
													// Cancelling the previous timer as we after this point
													// will either display the the footer or the connecting indicator.
													cancelBuddyWaitTimer();
													
													// If the room was never entered, the grid is still
													// null and no warning is shown. The warning appears
													// only when no buddy view was added within the 5
													// seconds.
													if (opponentsGrid != null && opponentsGrid.getChildCount() == 0) {						
														Task.call(new Callable<Void>() {
																		@Override
																		public Void call() throws Exception {
																			DialogHelper.showNotification(getActivity(),
																						   DialogType.WARNING,
																						   StringService.getInstance().getString(getResources().getString(R.string.np__string_service_loading_no_buddy_arrived_notification_key)));
																			return null;
																		}
																	 }, Task.UI_THREAD_EXECUTOR);
														
													}
												}
											}, 5000L);
										}
										
										showConnectingIndicator();
										break;
									}
				
				case NPSyncMode:	{
										// In sync mode the indicator spins for 5 seconds. After
										// that, the user is offered to keep waiting or to cancel.
										startIndicatorTimer();
										break;
									}
				
				case NPAsyncMode:	{
										showCountDownView();
										break;
									}
				
				default:			{
										NPLog.e("Unknown game mode " + this.tournamentGame.tournament.getGameMode() + " for tournament " + this.tournamentGame.tournament.getId());
										break;
									}
			}
		} else {
			NPLog.e("Could not show the connecting to room indicator as there is not any tournament game.");
		}
		
		this.tournamentManager.connect(this.tournamentGame);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onCancel(final DialogInterface dialog) {
		Analytics.logEvent("NPA_TOURNAMENT_LOADING_CANCELLED");

		// Cancelling always disconnects, so a half-joined room is not left open.
		stopConnecting(true /* disconnect */);
		
		super.onCancel(dialog);
	}
	
	@Override
	protected void dismissDialog() {
		// Every dismissal goes through here, so timers and the listener are cleared before the
		// dialog closes.
		stopConnecting(true /* disconnect */);
		
		super.dismissDialog();
	}
		
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.np__dialog_loading_tournament, container, false);
		
		this.currentPlayerContainer = (FrameLayout) layout.findViewById(R.id.np__tournament_loading_current_player_container);
		this.footerTextView = (TextView) layout.findViewById(R.id.np__tournament_loading_footer_text_view);
		this.opponentsGridContainer = (RelativeLayout) layout.findViewById(R.id.np__tournament_loading_opponents_grid_container);
		this.syncWaitLayout = (RelativeLayout) layout.findViewById(R.id.np__loading_sync_lengthy_wait_layout);
		this.syncWaitMessageView = (TextView) layout.findViewById(R.id.np__loading_sync_lengthy_wait_message);
		this.syncWaitMessageView.setText(StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_loading_sync_lengthy_wait_text_key)));
		this.syncWaitCancelButton = (NPButton) layout.findViewById(R.id.np__loading_sync_lengthy_wait_cancel_button);
		this.syncWaitCancelButton.setText(StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_loading_sync_lengthy_wait_cancel_button_key)));
		this.syncWaitCancelButton.setTextColor(this.getResources().getColor(R.color.np__black));
		this.syncWaitCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Analytics.logEvent("NPA_TOURNAMENT_LOADING_SYNC_MATCH_CANCEL_BUTTON_PRESSED");
				
				hideSyncLengthyWait();
				// The prompt fade is started before dismissing, and dismissDialog then
				// disconnects.
				dismissDialog();
			}
		});
		this.syncWaitContinueButton = (NPButton) layout.findViewById(R.id.np__loading_sync_lengthy_wait_continue_button);
		this.syncWaitContinueButton.setText(StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_loading_sync_lengthy_wait_continue_button_key)));
		this.syncWaitContinueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Analytics.logEvent("NPA_TOURNAMENT_LOADING_SYNC_MATCH_CONTINUE_WAITING_BUTTON_PRESSED");

				final Animation fadeOutAnimation = new AlphaAnimation(TournamentLoadingFragment.this.syncWaitLayout.getAlpha(), 0.0f);
				fadeOutAnimation.setDuration(300L);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {				
					@Override
					public void onAnimationStart(final Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(final Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(final Animation animation) {
						TournamentLoadingFragment.this.syncWaitLayout.setVisibility(View.GONE);

						// Continuing waiting starts another 5 second round. The following
						// showConnectingIndicator call does nothing if the timer's own call
						// already started the animator.
						startIndicatorTimer();
						
						showConnectingIndicator();
					}
				});
				TournamentLoadingFragment.this.syncWaitLayout.startAnimation(fadeOutAnimation);				
			}
		});
		this.countDownContainer = (RelativeLayout) layout.findViewById(R.id.np__loading_tournament_count_down_container);
		this.countDownTextView = (TextView) layout.findViewById(R.id.np__loading_tournament_count_down_text_view);
		this.progressWheel = (NPProgressWheel) layout.findViewById(R.id.progress_wheel);
		
		this.opponentsIndicatorTextView = (TextView) layout.findViewById(R.id.np__tournament_loading_opponents_indicator_text_view);
		this.opponentsIndicatorImageView = (ImageView) layout.findViewById(R.id.np__tournament_loading_opponents_indicator_image_view);
		this.opponentsIndicatorContainer = layout.findViewById(R.id.np__tournament_loading_opponents_indicator_container);
		this.opponentsIndicatorContainer.setVisibility(View.GONE);
		
		return super.onCreateView(inflater, (ViewGroup) layout, savedInstanceState);
	}
	
	/**
	 * Dismisses the loading screen once a cancel event was posted.
	 */
	public void onEvent(final CancelLoadingEvent event) {
		Analytics.logEvent("NPA_TOURNAMENT_LOADING_CANCELLED");
		
		dismissDialog();
	}

	/**
	 * Creates a player view according to a given player.
	 * @param player The player to create a view for.
	 * @param size The size of the player.
	 * @return Returns the created player view.
	 */
	private LoadingPlayerItemView createPlayerView(final TournamentPlayer player, final PlayerItemSize size) {
		final LoadingPlayerItemView loadingPlayerItemView = new LoadingPlayerItemView(getActivity(), size);
		loadingPlayerItemView.bind(player);
		return loadingPlayerItemView;
	}
	
	/**
	 * Called upon trying to stop the connection process. It removes the 
	 * listeners, optionally disconnects, resets all timers and countdowns.
	 * @param disconnect - whether or not to disconnect
	 */
	private void stopConnecting(final boolean disconnect) {
		// The listener is removed first, so this fragment stops reacting to room events while it
		// is shutting down.
		this.tournamentManager.removeListener(this.roomListener);
		
		if (disconnect) {
			this.tournamentManager.disconnect();
		}
		
		cancelBuddyWaitTimer();
		
		cancelIndicatorTimer();
		
		resetCountDown();
	}
	
	void cancelIndicatorTimer() {
		// A cancelled java.util.Timer cannot schedule again, so the reference is cleared and the
		// next start creates a new Timer.
		if (this.indicatorTimer != null) {
			this.indicatorTimer.cancel();
			this.indicatorTimer = null;
		}
	}
	
	void cancelBuddyWaitTimer() {
		if (this.buddyWaitTimer != null) {
			this.buddyWaitTimer.cancel();
			this.buddyWaitTimer = null;
		}
	}
	
	/**
	 * Displays a rotating indicator with a label telling that one buddy, several buddies or random opponents are being waited for.
	 */
	private void showConnectingIndicator() {
		// A non-null animator means the indicator is already showing. Every path that hides the
		// indicator nulls it, so the indicator can be shown again later.
		if (this.rotationAnimator != null) {
			return;
		}
		
		if (this.countDownContainer.getVisibility() != View.GONE) {
			final Animation fadeOutAnimation = new AlphaAnimation(this.countDownContainer.getAlpha(), 0.0f);
			fadeOutAnimation.setDuration(300L);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {				
				@Override
				public void onAnimationStart(final Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(final Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(final Animation animation) {
					TournamentLoadingFragment.this.countDownContainer.setVisibility(View.GONE);
				}
			});
			this.countDownContainer.startAnimation(fadeOutAnimation);
		}
		
		String connectingLabelText = null;
		
		if (this.tournamentGame.mode == ChallengeMode.Buddies) {
			// More than one invited buddy gets the plural label; none or one gets the singular.
			// Modes other than Buddies and Random leave the label empty.
			if (this.tournamentGame.buddies != null && this.tournamentGame.buddies.size() > 1) {
				connectingLabelText = StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_loading_buddies_connecting_text_key));
			} else {
				connectingLabelText = StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_loading_buddy_connecting_text_key));
			}
		} else if (this.tournamentGame.mode == ChallengeMode.Random) {
			connectingLabelText = StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_loading_random_connecting_text_key));
		}
				
		// One full turn every 1.5 seconds at constant speed, repeating until ended.
		this.rotationAnimator = ObjectAnimator.ofFloat(this.opponentsIndicatorImageView, "rotation", 0.0f, 360.0f);
		this.rotationAnimator.setDuration(1500L);
		this.rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
		this.rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
		this.rotationAnimator.setInterpolator(new LinearInterpolator());
		this.rotationAnimator.start();
		
		this.opponentsIndicatorTextView.setText(connectingLabelText);
		this.opponentsIndicatorTextView.setVisibility(View.VISIBLE);
		
		// View.setAlpha exists only from Honeycomb on; older devices keep the default opacity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.opponentsIndicatorContainer.setAlpha(1.0f);
		}
		this.opponentsIndicatorContainer.setVisibility(View.VISIBLE);
	}
	
	private void showCountDownView() {
		// Already showing, so the wheel is not restarted.
		if (this.countDownContainer.getVisibility() == View.VISIBLE) {
			return;
		}
		
		// While the room is locked, the countdown from onReceiveRoomLocked owns this area, so the
		// waiting wheel is not brought back.
		if (this.roomLocked) {
			return;
		}
		
		this.progressWheel.spin();
		
		this.countDownContainer.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.countDownContainer.setAlpha(1.0f);
		}
	}
	
	private void hideSyncLengthyWait() {
		// Does nothing when the prompt is not showing. Otherwise it fades the prompt out and then
		// brings back the countdown area.
		if (this.syncWaitLayout.getVisibility() == View.GONE) {
			return;
		}
		
		Analytics.logEvent("NPA_TOURNAMENT_SYNC_MATCH_LOADING_CANCELLED");

		final Animation fadeOutAnimation = new AlphaAnimation(this.syncWaitLayout.getAlpha(), 0.0f);
		fadeOutAnimation.setDuration(300L);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {				
			@Override
			public void onAnimationStart(final Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(final Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(final Animation animation) {
				TournamentLoadingFragment.this.syncWaitLayout.setVisibility(View.GONE);
				showCountDownView();
			}
		});
		this.syncWaitLayout.startAnimation(fadeOutAnimation);		
	}
	
	/**
	 * Cancels the exiting count down and resets the timer to the initial default value.
	 */
	void resetCountDown() {
		if (this.countDownTimer != null) {
			this.countDownTimer.cancel();
			this.countDownTimer = null;
		}
		
		// Zero leaves the countdown text empty until a room lock sets a new value.
		this.countDownSeconds = 0L;
		updateCountDownText();
	}
	
	private void startIndicatorTimer() {
		showConnectingIndicator();
		
		// A round still pending is dropped, so its expiry cannot end the new one early.
		cancelIndicatorTimer();
		this.indicatorTimer = new Timer();
		this.indicatorTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Task.call(new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									// Cancelling this timer as it has expired
									cancelIndicatorTimer();
									
									// Acts only if the indicator is still up. If an opponent
									// arrived earlier, addOpponents has already hidden it.
									if (TournamentLoadingFragment.this.opponentsIndicatorContainer.getVisibility() == View.VISIBLE) {
										// At this point we can stop animating the connecting indicator as the sync match was not yet started.
										final Animation fadeOutAnimation = new AlphaAnimation(TournamentLoadingFragment.this.opponentsIndicatorContainer.getAlpha(), 0.0f);
										fadeOutAnimation.setDuration(300L);
										fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {				
											@Override
											public void onAnimationStart(final Animation animation) {
											}
											
											@Override
											public void onAnimationRepeat(final Animation animation) {
											}
											
											@Override
											public void onAnimationEnd(final Animation animation) {
												if (TournamentLoadingFragment.this.rotationAnimator != null) {
													TournamentLoadingFragment.this.rotationAnimator.end();
												}
												
												TournamentLoadingFragment.this.rotationAnimator = null;
												TournamentLoadingFragment.this.opponentsIndicatorContainer.setVisibility(View.GONE);

												// The prompt appears only if it is not already
												// visible and no opponent has arrived while the
												// indicator was fading.
												if (TournamentLoadingFragment.this.syncWaitLayout.getVisibility() != View.VISIBLE && 
													(TournamentLoadingFragment.this.opponentsGrid == null || TournamentLoadingFragment.this.opponentsGrid.getChildCount() <= 0)) {
													// No opponent arrived yet, letting the user choose between waiting and cancelling.
													Analytics.logEvent("NPA_TOURNAMENT_SYNC_MATCH_LOADING_DISPLAYED");
													TournamentLoadingFragment.this.syncWaitLayout.setVisibility(View.VISIBLE);
													
													// Fading in the wait layout.
													final Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
													fadeInAnimation.setDuration(300L);
													fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {				
														@Override
														public void onAnimationStart(final Animation animation) {
														}
														
														@Override
														public void onAnimationRepeat(final Animation animation) {
														}
														
														@Override
														public void onAnimationEnd(final Animation animation) {
															// There's a small chance that players will enter the room in the moment this timer expires, in this case we should make sure that the sync 
															// match view doesn't appear, we can do that by checking if the opponents grid contains any children after the grid view has been animated away.
															
															if (TournamentLoadingFragment.this.opponentsGrid != null && TournamentLoadingFragment.this.opponentsGrid.getChildCount() > 0) {
																TournamentLoadingFragment.this.syncWaitLayout.setVisibility(View.GONE);
																
																if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
																	TournamentLoadingFragment.this.syncWaitLayout.setAlpha(0.0f);
																}
															} else {
																TournamentLoadingFragment.this.syncWaitLayout.setVisibility(View.VISIBLE);
															}
														}
													});
													TournamentLoadingFragment.this.syncWaitLayout.startAnimation(fadeInAnimation);
												}
											}
										});
										TournamentLoadingFragment.this.opponentsIndicatorContainer.startAnimation(fadeOutAnimation);
									}
									
									return null;
								}
							}, Task.UI_THREAD_EXECUTOR);					
			}
		}, 5000L);
	}
	
	/**
	 * Updates the countdown text with the current time left (in seconds).
	 */
	void updateCountDownText() {
		// Zero or a negative value means no countdown, so the text is cleared rather than showing
		// 0.
		if (this.countDownSeconds <= 0L) {
			this.countDownTextView.setText("");
			return;
		}
		
		this.countDownTextView.setText(String.format("%d", this.countDownSeconds));
	}
	
	/**
	 * Updates the text in the bottom according to the current players that are waiting on the loading screen.
	 */
	private void updateFooterText() {
		final int numberOfPendingPlayers = this.pendingPlayerIds.size();
		
		// Zero queued hides the footer, one uses the singular text, and more use the plural text
		// with the count.
		if (numberOfPendingPlayers <= 0) {
			this.footerTextView.setVisibility(View.GONE);
			return;
		}
		
		if (this.footerTextView.getVisibility() == View.GONE) {
			this.footerTextView.setVisibility(View.VISIBLE);
		}
		
		if (numberOfPendingPlayers == 1) {
			this.footerTextView.setText(getResources().getString(R.string.np__tournament_loading_footer_text_one_player, StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_loading_footer_more_one_player_label_key))));
		} else {
			this.footerTextView.setText(getResources().getString(R.string.np__tournament_loading_footer_text_more_then_one_player, numberOfPendingPlayers, StringService.getInstance().getString(this.getResources().getString(R.string.np__string_service_loading_footer_more_players_lable_key))));
		}
		
	}
	
	/**
	 * Adds the given opponent to the grid view.
	 * @param opponent The opponent to add to the view.
	 */
	private void addOpponentView(final TournamentPlayer opponent) {
		PlayerItemSize size = PlayerItemSize.M;
		
		final int numberOfViews = this.opponentsGrid.getChildCount();
		
		// The first opponent is drawn large on large screens and medium otherwise. From the second
		// opponent on, all views shrink one size: on a small screen the existing M view becomes S
		// and the new one is S.
		if (numberOfViews == 0) {
			if (this.largeScreen) {
				size = PlayerItemSize.L;
			}
		} else {
			if (this.largeScreen) {
				size = PlayerItemSize.M;
			} else {
				size = PlayerItemSize.S;
			}
			
			// We have more then 1 opponent - we need to make them smaller.
			for (int i = 0; i < numberOfViews; i++) {				
				final LoadingPlayerItemView loadingPlayerItemView = (LoadingPlayerItemView) this.opponentsGrid.getChildAt(i);
				if (loadingPlayerItemView != null) {
					loadingPlayerItemView.setSize(size);
				}
			}
		}
		
		final LoadingPlayerItemView loadingPlayerItemView = createPlayerView(opponent, size);
		
		this.opponentsGrid.addView(loadingPlayerItemView);
	}
	
	private void addOpponents(final List<TournamentPlayer> opponents) {
		// If there are pending players and we're trying to add an opponent.. it means that we need to keep him waiting (just like the pending players)
		if (this.pendingPlayerIds.size() > 0) {
			for(final TournamentPlayer opponent : opponents) {
				this.pendingPlayerIds.add(opponent.userId);	
			}
			updateFooterText();
			
			return;
		}
		
		if (this.opponentsIndicatorContainer.getVisibility() == View.VISIBLE) {
			if (this.rotationAnimator != null) {
				this.rotationAnimator.end();
			}

			this.rotationAnimator = null;
			this.opponentsIndicatorTextView.setVisibility(View.INVISIBLE);
			this.opponentsIndicatorContainer.setVisibility(View.GONE);
			
			// The first arrival replaces the spinning indicator with the countdown area.
			showCountDownView();
		}
		
		hideSyncLengthyWait();
		
		// The grid holds columns times rows views; onEnterRoom sets 3 by 1, so at most 3 opponents
		// are shown at once. With 5 arrivals, 3 go into the grid and 2 are queued for the footer.
		final int maxOpponents = (opponentsGrid.getColumnCount() * opponentsGrid.getRowCount());
		
		final Iterator<TournamentPlayer> playerIterator = opponents.iterator();
		while(playerIterator.hasNext() && opponentsGrid.getChildCount() < maxOpponents) {
			final TournamentPlayer player = playerIterator.next();
			
			addOpponentView(player);
			
			// Placed opponents are removed from the caller's list, so whatever is left afterwards
			// is the overflow to queue. Callers must pass a list they own and may change.
			playerIterator.remove();
		}
		
		if (opponents.size() > 0) {
			for(final TournamentPlayer opponent : opponents) {
				this.pendingPlayerIds.add(opponent.userId);	
			}
			
			updateFooterText();
		}
	}
	
	/**
	 * Removes an opponent from the current opponents list.
	 * @param opponentsUserId The user id of the opponent to remove.
	 */
	private void removeOpponent(final String opponentsUserId) {

		// Looking for the player in the pending players list and remove him in case is actually there
		// (it means that he didn't yet been added to the grid view)
		if (this.pendingPlayerIds.remove(opponentsUserId)) {			
			updateFooterText();
			
			// At this point we can assume that the current player doesn't have a full grid view
			// (as we're keeping the players out of the grid if full)
			// There's nothing else to do here.
			return;
		}
		
		LoadingPlayerItemView playerToRemoveView = null;
		
		final int count = this.opponentsGrid.getChildCount();
		for(int currentIndex = 0; currentIndex < count; currentIndex++) {
			final LoadingPlayerItemView loadingPlayerItemView = (LoadingPlayerItemView) this.opponentsGrid.getChildAt(currentIndex);
			if (loadingPlayerItemView != null ) {
				final TournamentPlayer boundPlayer = loadingPlayerItemView.getPlayer();
				if (boundPlayer != null) {
					// Grid entries match case-insensitively, and if several views match, the last
					// one found is removed.
					if (boundPlayer.userId.equalsIgnoreCase(opponentsUserId)) {
						playerToRemoveView = loadingPlayerItemView;
					}
				}
			}
		}
		
		if (playerToRemoveView != null) {
			this.opponentsGrid.removeView(playerToRemoveView);
			
			// A freed slot goes to the head of the queue. If findPlayer returns null for that id,
			// the id stays at the head and the slot is left empty.
			if (this.pendingPlayerIds.size() > 0) {
				// Lets add the first player from the pending players list (keeping with the FIFO)
				final String pendingPlayerUserId = this.pendingPlayerIds.get(0);
				final TournamentPlayer player = this.tournamentManager.findPlayer(pendingPlayerUserId);
				if (player != null) {
					this.pendingPlayerIds.remove(0);
					addOpponentView(player);
					
					// Updating the footer to correctly present the current list of pending players.
					updateFooterText();
				}
				
				return;
			} else {
				// With no opponents left on screen, the waiting UI for the mode comes back. Async
				// rooms are not expected to lose players here.
				final int childCount = this.opponentsGrid.getChildCount();
				if (childCount == 0) {
					switch (this.tournamentGame.tournament.getGameMode()) {
					case NPHybridMode:	{
											showConnectingIndicator();
											break;
										}	
	
					case NPSyncMode:	{
											startIndicatorTimer();
											break;
										}
										
	
					case NPAsyncMode:	{
											NPLog.e("During tournament loading - an asynch opponent managed unexpectedly to leave the room");
											break;
										}
	
					default				: 	{
												NPLog.e("Unknown game mode " + this.tournamentGame.tournament.getGameMode() + " for tournament " + this.tournamentGame.tournament.getId());
												break;
											}
					}
				}
			}
		}
	}
	
	/**
	 * Shows a new alert dialog indicating a network error had occurred and connecting to the room has failed.
	 * Once the user pressed the OK button - the dialog is dismissed.
	 */
	private void showNoNetworkDialog() {
		Analytics.logEvent("NPA_TOURNAMENT_LOADING_FAILED_NO_NETWORK");
		
		showAlert(R.string.np__string_service_general_no_network_dialog_text_key, new View.OnClickListener() {
								@Override
								public void onClick(final View v) {
									dismissDialog();
								}
							 });
	}

	private final TournamentListener roomListener = new TournamentListener() {

		/**************************************************************************************************/
		/*							Interface implementation 												  */																		  
		/**************************************************************************************************/
		
		
		/**
		 * Called upon entering a tournament room successfully.
		 * @param roomId The room id
		 * @param participants The initial list of participants
		 */
		@Override
		public void onEnterRoom(final String roomId, final List<TournamentPlayer> participants) {
			// removing all the views from the grid.
			if (TournamentLoadingFragment.this.opponentsGrid != null) {
				// Entering a room again starts from an empty grid and an empty queue.
				TournamentLoadingFragment.this.opponentsGrid.removeAllViews();
				TournamentLoadingFragment.this.pendingPlayerIds.clear();
				updateFooterText();
			} else {
				// The grid is created on the first room entry, as 3 columns by 1 row centred in
				// its container.
				final FragmentActivity activity = getActivity();
				
				TournamentLoadingFragment.this.opponentsGrid = new NPGridLayout(activity);
				TournamentLoadingFragment.this.opponentsGrid.setColumnCount(3);
				TournamentLoadingFragment.this.opponentsGrid.setRowCount(1);
				TournamentLoadingFragment.this.opponentsGrid.setUseDefaultMargins(false);
				TournamentLoadingFragment.this.opponentsGrid.setAlignmentMode(NPGridLayout.ALIGN_BOUNDS);
				TournamentLoadingFragment.this.opponentsGrid.setRowOrderPreserved(false); 
				
				final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				
				TournamentLoadingFragment.this.opponentsGridContainer.addView(TournamentLoadingFragment.this.opponentsGrid, layoutParams);
			}
			
			// An empty or missing participant list leaves the grid empty, and the waiting
			// indicator stays as it is.
			if (participants == null || participants.size() == 0) {
				// If there are no participants yet, let's leave the procedure here.
				return;
			}
			
			final List<TournamentPlayer> opponents = new ArrayList<TournamentPlayer>(participants.size());
			
			// Iterating over the list of participants and filtering out the current player
			for(final TournamentPlayer currentOpponent : participants) {
				// The local player is already shown in its own container, so only remote players
				// are added.
				if (!currentOpponent.isLocalPlayer()) {
					opponents.add(currentOpponent);
				}
			}
			
			if (opponents.size() > 0) {
				addOpponents(opponents);
			}
		}
		
		/**
		 * Called upon new player entering the tournament room.
		 * @param opponent The opponent who entered the room.
		 */
		@Override
		public void onReceivePlayerEnteredRoom(final TournamentPlayer opponent) {
			if (opponent == null) {
				return;
			}

			// Outside async mode, a MatchStub entry is not a real opponent and is not shown.
			if (!TournamentLoadingFragment.this.tournamentGame.tournament.getGameMode().equals(NPTournamentGameModeType.NPAsyncMode)) {
				if (opponent.getType() == PlayerType.MatchStub) {
					return;
				}
			}
			
			final List<TournamentPlayer> opponents = new ArrayList<TournamentPlayer>();
			opponents.add(opponent);
			
			addOpponents(opponents);
		}

		/**
		 * Called upon the player type being updated for remote player.
		 * @param oldPlayer The old player
		 * @param newPlayer The updateed player
		 */
		@Override
		public void onReceivePlayerTypeUpdate(final TournamentPlayer oldPlayer, final TournamentPlayer newPlayer) {
			if (TournamentLoadingFragment.this.tournamentGame.tournament.getGameMode().equals(NPTournamentGameModeType.NPAsyncMode)) {
				// Player type is irrelevant in asynch mode
				return;
			}
			
			// A player who becomes a stub is removed, and one who stops being a stub is added.
			// Changes between two non-stub types are ignored.
			if (newPlayer.getType() == PlayerType.MatchStub) {
				removeOpponent(newPlayer.userId);
			} else if (oldPlayer.getType() == PlayerType.MatchStub) {
				final List<TournamentPlayer> opponents = new ArrayList<TournamentPlayer>();
				opponents.add(newPlayer);
				addOpponents(opponents);
			}
		}
		
		/**
		 * Called upon player had left the tournament room.
		 * @param opponent The opponent who left the room.
		 */
		@Override
		public void onReceivePlayerLeftRoom(final TournamentPlayer opponent) {						
			removeOpponent(opponent.userId);
		}
		
		/**
		 * @param timeout Timeout of the locked room in milliseconds.
		 * Called upon the room being locked (no other players can enter the room).
		 */
		@Override
		public void onReceiveRoomLocked(final int timeout) {
			TournamentLoadingFragment.this.roomLocked = true;
			
			// A lock of one second or less shows no countdown. roomLocked stays true, though, so
			// showCountDownView stays blocked until the lock is canceled.
			if (timeout <= 1000) {
				return;
			}
			
			resetCountDown();
			
			// Milliseconds are truncated to whole seconds, so a 4500 ms timeout shows 4.
			TournamentLoadingFragment.this.countDownSeconds = (timeout / 1000);
			updateCountDownText();
			
			final Animation fadeOutAnimation = new AlphaAnimation(TournamentLoadingFragment.this.progressWheel.getAlpha(), 0f);
			fadeOutAnimation.setDuration(300L);
			// The countdown timer is started only after the progress wheel has faded out over 300
			// ms, so the wheel and the countdown never run together.
			fadeOutAnimation.setAnimationListener(new RoomLockedAnimationListener(TournamentLoadingFragment.this, timeout));
			
			TournamentLoadingFragment.this.progressWheel.startAnimation(fadeOutAnimation);
			
		}
		
		/**
		 * Called upon the room lock being canceled (allowing other players to enter the room).
		 */
		@Override
		public void onReceiveRoomLockCanceled() {
			// Unlocking lifts the block on showCountDownView and clears the old countdown.
			TournamentLoadingFragment.this.roomLocked = false;
			
			resetCountDown();
			
			showCountDownView();
		}
		
		/**
		 * Called upon encountering an error while trying to make a Web-Services | Web-Socket request which is responsible for room management.
		 * @param e The exception thrown
		 */
		@Override
		public void onEncounterWebServicesError(final Throwable e) {
			// Both web-service and table errors show the same no-network alert, which dismisses
			// the loading screen on OK.
			showNoNetworkDialog();
		}
		
		/**
		 * Called upon encountering a generic error while on a tournament (table).  
		 */
		@Override
		public void onEncounterTablerError() {
			showNoNetworkDialog();
		}
		
		/**
		 * Called upon the beginning of the tournament.
		 */
		@Override
		public void onTournamentStart(final int initialSeed) {
			resetCountDown();
			
			// The connection is kept because the tournament is starting. Only listeners, timers
			// and the countdown are cleared.
			stopConnecting(false /* disconnect */);
			
			// Clearing the cached leaderboard objects for the new tournament.
			LeaderboardManager.getInstance().clearCache();
			
			// Letting the NextpeerActivity dismiss this loading screen.
			((NextpeerActivity) getActivity()).onShouldDismiss(false);
		}
	};

	/**
	 * Stops the progress wheel once it faded out and starts the count down of the locked room.
	 */
	static final class RoomLockedAnimationListener implements Animation.AnimationListener {
		final int timeout;
		final TournamentLoadingFragment fragment;

		RoomLockedAnimationListener(final TournamentLoadingFragment fragment, final int timeout) {
			this.fragment = fragment;
			this.timeout = timeout;
		}

		@Override
		public void onAnimationStart(final Animation animation) {
		}

		@Override
		public void onAnimationRepeat(final Animation animation) {
		}

		@Override
		public void onAnimationEnd(final Animation animation) {
			this.fragment.progressWheel.stopSpinning();
			// Keeps the started timer in the fragment so resetCountDown can cancel it.
			this.fragment.countDownTimer = new RoomLockCountDownTimer(this, this.timeout).start();
		}
	}
}
