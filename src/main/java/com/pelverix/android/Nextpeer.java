package com.pelverix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import bolts.Task;
import de.greenrobot.event.EventBus;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddy.BuddyManager;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.common.AppContext;
import com.pelverix.android.common.DeviceAndAppInfo;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.SdkConfig;
import com.pelverix.android.common.SecurePreferences;
import com.pelverix.android.common.ShareDataStore;
import com.pelverix.android.challenges.MatchManager;
import com.pelverix.android.events.NextpeerLaunchEvent;
import com.pelverix.android.events.ScreenshotRequestEvent;
import com.pelverix.android.events.WebServiceProviderReadyEvent;
import com.pelverix.android.leaderboard.LeaderboardManager;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.UserProfileManager;
import com.pelverix.android.push.PushServiceManager;
import com.pelverix.android.screenshot.DefaultScreenshotTaker;
import com.pelverix.android.tournament.Tournament;
import com.pelverix.android.tournament.TournamentListener;
import com.pelverix.android.tournament.TournamentService;
import com.pelverix.android.tournament2.PlayerState;
import com.pelverix.android.tournament2.ReleaseReason;
import com.pelverix.android.tournament2.TournamentPlayer;
import com.pelverix.android.ui.base.BackgroundImageManager;
import com.pelverix.android.ui.elements.LaunchScreen;
import com.pelverix.android.ui.ranking.RankingOverlayManager;
import com.pelverix.android.ui.sharemoments.ScreenshotBuffer;
import com.pelverix.android.ui.ScreenManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This is a primary entry point class to Nextpeer SDK. It exposes the static
 * interface to all the functions needed to apply Nextpeer into your game.
 * 
 */
public final class Nextpeer {
	
	private Nextpeer(NextpeerConfiguration configuration) {
		if (configuration.getContext().getPackageManager().checkPermission(
				"android.permission.INTERNET",
				configuration.getContext().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			Log.e("Nextpeer",
					"Nextpeer requires internet connection. Your AndroidManifest.xml file should include 'android.permission.INTERNET' permission");
		}
		
		// Save the context 
		boolean notRenamingDelegatingContext =
				!configuration.getContext().getClass().getName().equals("android.test.RenamingDelegatingContext");
		// The application context is kept only when the given context is not a
		// RenamingDelegatingContext and the API level is at least 8. Otherwise the context passed
		// in is stored as it is. Because the instance is static, storing the application context
		// avoids holding on to an Activity for the life of the process.
		if (notRenamingDelegatingContext && SdkConfig.API_LEVEL >= Build.VERSION_CODES.FROYO) {
			mContext = configuration.getContext().getApplicationContext();
		} else {
			mContext = configuration.getContext();
		}
		
		// Save the game key
		mGameKey = configuration.getGameKey();
		
		// Set the listener
		this.listener = configuration.getListener();
		
		// Handle settings
		settings = configuration.getSettings() == null ? new NextpeerSettings() : configuration.getSettings();
		
		// Handle the screenshot taker
		NextpeerScreenshotTaker taker = configuration.getScreenshotTaker();
		// Without a taker in the configuration, a DefaultScreenshotTaker built on the stored
		// context is used.
		screenshotTaker = taker != null ? taker : new DefaultScreenshotTaker(mContext); 
		
		// Initialize singleton utilities
		DeviceAndAppInfo.initialize(mContext, mGameKey);
		// These are initialized in the constructor, so they are ready before onStart.
		// launchInternal relies on SecurePreferences being ready.
		NPLog.initialize(mContext);
		SecurePreferences.initialize(mContext);
		
		// Version logging 
		Log.v("Nextpeer",
				"Using Nextpeer version " + getNextpeerVersion() + ". "
						+ SdkConfig.getApiUrl() + " | "
						+ SdkConfig.getAnalyzeUrl());
	}

	/**
	 * Initializes Nextpeer for your game.
	 * 
	 * @param context
	 *            Application context
	 * @param gameKey
	 *            Your Nextpeer's game key
	 * @param listener
	 *            Listener that gets notified about Nextpeer events
	 *            
	 * 
	 */
	@Deprecated
	public final static void initialize(Context context, String gameKey,
			NextpeerListener listener) {
		// Create the configuration and call the new initialize
		NextpeerConfiguration configuration = new NextpeerConfiguration(context, gameKey, listener);
		// Delegates to the configuration-based initialize, so a second call is ignored there as
		// well.
		initialize(configuration);
	}
	
	/**
	 * Initializes Nextpeer for your game.
	 * 
	 * @param context
	 *            Application context
	 * @param gameKey
	 *            Your Nextpeer's game key
	 * @param listener
	 *            Listener that gets notified about Nextpeer events
	 * @param settings
	 *            Setting object that manipulates how Nextpeer behaves
	 *            
	 * 
	 */
	@Deprecated
	public final static void initialize(Context context, String gameKey,
			NextpeerListener listener, NextpeerSettings settings) {		
		// Create the configuration and call the new initialize
		NextpeerConfiguration configuration = new NextpeerConfiguration(context, gameKey, listener)
			.setSettings(settings);
		initialize(configuration);
	}
	
	/**
	 * Initializes Nextpeer for your game.
	 * 
	 * @param configuration
	 *        NextpeerConfiguration object that carry initialize-level configuration
	 */
	public final static void initialize(NextpeerConfiguration configuration) {
		// Only the first configuration takes effect. Later calls, even with a different key,
		// listener or settings, are ignored apart from a warning.
		if (instance != null) {
			Log.w("Nextpeer", "Warning: Nextpeer already initialized");
			return;
		}
		instance = new Nextpeer(configuration);
	}
	
	/**
	 * Returns Nextpeer's SDK version string
	 * 
	 * @return string of Nextpeer's SDK version
	 */
	public final static String getNextpeerVersion() {
		return "2.0.3";
	}

	/**
	 * Checks if Nextpeer was initialized.
	 * 
	 * @return true if is initialized, false otherwise
	 */
	public final static boolean isNextpeerInitialized() {
		return (instance != null);
	}
	
	/**
	 * Initializes Nextpeer's services on the first call and opens the Nextpeer UI
	 * if share data is pending.
	 */
	public final static void onStart() {
		// onStart before initialize is a no-op apart from the warning.
		if (!isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		// Initialize Nextpeer services for the first time
		if (!instance.initialized) {
			// Double-checked so initServices runs at most once. The flag is set before
			// initServices runs, so if initServices throws, the services are not retried.
			synchronized (instance) {
				if (!instance.initialized) {
					instance.initialized = true;
					instance.initServices();
				}
			}
		}
		
		// If there is pending share data, open the Nextpeer UI shortly after
		// Share data is checked on every onStart, not only the first. Each hit posts one more
		// delayed runnable.
		if (ShareDataStore.getPendingData(instance.mContext) != null) {
			// The main-looper handler is created once and reused for later posts.
			if (instance.mainHandler == null) {
				instance.mainHandler = new Handler(Looper.getMainLooper());
			}
			
			instance.mainHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Checked again after the 500 ms delay, because launchInternal or
					// consumePendingShareData may have cleared the data in the meantime.
					if (ShareDataStore.getPendingData(instance.getContext()) != null) {
						// Leave a running tournament before opening the UI
						TournamentService tService = TournamentService.getInstance();
						if (tService.isInTournament()) {
							tService.disconnect();
						}
						
						// Start actual UI
						NextpeerActivity.launchPushScreen(instance.getContext());
					}
				}
			}, 500);
		}
	}

	/**
	 * Launches Nextpeer's UI.
	 */
	public final static void launch() {
		launchInternal(true, null);
	}
	
	/**
	 * This function will actually launch the nextpeer flow. Applications shouldn't use
	 * this function directly, they should use launch or any other function which launches
	 * an activity inside nextpeer.
	 * 
	 * @param startActivity is a boolean flag that indicates whether an activity should be started or not
	 * @param listener is an optional listener that will be triggered with onNextpeerLaunchedWithoutStartActivity in case startActivity is false
	 */
	protected static final void launchInternal(final boolean startActivity, final OnNextpeerLaunchCompletedListener listener) {
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		// Unsupported platforms return before the launching flag or any service is touched.
		if (!Nextpeer.isNextpeerSupported()) {
			Log.w("Nextpeer", "Nextpeer is available from Android API level 13");
			
			Task.call(new Callable<Void>() {
				
				@Override
				public Void call() {
					Toast.makeText(instance.mContext,
							"Nextpeer is available for Android versions 3.2 and up only", Toast.LENGTH_LONG).show();
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
			
			return;
		}
		
		/*
		 *  The following piece of code is guarding 
		 *  against re-entry into the launch state. 
		 */
		if (instance.launching) {
			return;
		}
		instance.launching = true;
		
		final LaunchScreen launchScreen = new LaunchScreen(instance.mContext);
		Task.call(new Callable<Void>() {
			
			@Override
			public Void call() {
				launchScreen.show();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);

		// Initialize the services if onStart was not called
		if (!instance.initialized) {
			synchronized (instance) {
				if (!instance.initialized) {
					instance.initialized = true;
					instance.initServices();
					
					// This warning is logged only when launch is the call that performs the first
					// initServices.
					Log.w("Nextpeer", "Warning: You should place a call to Nextpeer.onStart in your Activity.onStart method");
				}
			}
		}

		// Check if this the first time the user is launching the Nextpeer UI
		int launchSequenceNumber = SecurePreferences.getInstance().nextSequenceNumber();
		boolean firstTimeLaunch = (launchSequenceNumber == 1);
		if (firstTimeLaunch) {
			Analytics.trackEvent("NPA_NEXTPEER_FIRST_TIME_LAUNCHED");
		} else {
			Analytics.trackEvent("NPA_NEXTPEER_LAUNCHED");
		}
		EventBus.getDefault().post(new NextpeerLaunchEvent());

		// Leave a running tournament
		TournamentService tService = TournamentService.getInstance();
		if (tService != null && tService.isInTournament()) {
			tService.disconnect();
		}

		// Clear the pending share data
		ShareDataStore.setPendingData(instance.mContext, null);

		// Try to register the device
		AccountManager.getInstance().registerDevice(new AccountManager.RegistrationListener() {

			@Override
			public void onRegistrationCompleted(boolean success) {
				
				// Check if the registration succeeded
				if (!success) {
					// In case there is a problem, a fallback to the disconnect screen
					instance.launching = false;
	
					// A failed registration ends the launch: the guard is cleared first so a later
					// launch can retry, then the disconnect screen is shown.
					launchScreen.dismiss();
					NextpeerActivity.launchDisconnectScreen(instance.getContext());					
				} else {
					// The provider is ready for this dashboard session: the push service binds
					// again after the last session's close unbound it.
					EventBus.getDefault().post(new WebServiceProviderReadyEvent());

					// Get the user's settings
					UserProfileManager.getInstance().refreshSettings(false, new UserProfileManager.FetchCallback() {
						
						@Override
						public void onSuccess() {
							// Requesting screen start
							ScreenManager.getInstance().requestStart(new ScreenManager.StartAllowedListener() {

								@Override
								public void allowToStartApplication() {
									// When startActivity is false, no UI is started. Only the
									// optional listener is told, and a null listener means nothing
									// visible happens.
									if (startActivity) {
										// The game's screenshot for the dashboard background is
										// taken first.
										EventBus.getDefault().post(new ScreenshotRequestEvent(new ScreenshotRequestEvent.Callback() {

											@Override
											public void onFinished() {
												NextpeerActivity.startNextpeerUI(instance.getContext());
											}
										}));
									}
									else {
										if (listener != null) {
											listener.onNextpeerLaunchedWithoutStartActivity();
										}
									}
								}
							});
							
							// launching is cleared and the launch screen is dismissed as soon as
							// requestStart returns. This does not depend on whether
							// allowToStartApplication has run yet.
							instance.launching = false;
							
							launchScreen.dismiss();							
						}
						
						@Override
						public void onFailure() {
							// A profile refresh failure is handled the same way as a failed
							// registration.
							instance.launching = false;
							
							launchScreen.dismiss();
							NextpeerActivity.launchDisconnectScreen(instance.getContext());
						}
					});
					
				}
			}
		});
	}
	
	/**
	 * Returns true if the Nextpeer sdk should be supported on the current platform
	 * @return True if android 13 and up
	 */
	public final static boolean isNextpeerSupported() {
		// HONEYCOMB_MR2 is API level 13, Android 3.2, which matches the log and toast text above.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2; 
	}

	/**
	 * Reports the score for the current tournament.
	 * 
	 * @param score The score to report, must not be negative
	 */
	public final static void reportScoreForCurrentTournament(int score) {
		// Negative scores throw even before the initialization check. Zero is accepted.
		if (score < 0) {
			Log.e("Nextpeer",
					"ERROR: [Nextpeer reportScoreForCurrentTournament] score must be a positive number");
			throw new IllegalArgumentException("score cannot be negative");
		}
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		final TournamentService service = TournamentService.getInstance();
		if (service == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}
		service.reportScore(score);
	}

	/**
	 * Reports the final score for the current tournament, marks the player as
	 * finished and launches the results screen.
	 * 
	 * @param score The score to report, must not be negative
	 */
	public final static void reportControlledTournamentOverWithScore(int score) {
		if (score < 0) {
			Log.e("Nextpeer",
					"ERROR: [Nextpeer reportControlledTournamentOverWithScore] score must be a positive number");
			throw new IllegalArgumentException("score cannot be negative");
		}
		
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		final TournamentService service = TournamentService.getInstance();
		if (service == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}

		// Mark the tournament as ended
		instance.tournamentActive = false;
		
		// Report score and finished
		service.reportScore(score);
		service.reportFinish(PlayerState.Finished);
		
		// Launch the results screen
		NextpeerActivity.launchResultsScreen(instance.mContext);
	}

	/**
	 * Forfeits the current tournament for the current player
	 */
	public final static void reportForfeitForCurrentTournament() {
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		final TournamentService service = TournamentService.getInstance();
		if (service == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}

		// Client side check says tournament is ended, cannot forfeit ended tournament
		if (service.isFinished()) {
			NPLog.i("Tournament reported already on end, cannot forfeit ended tournament");
			return;
		}

		// Hide the ranking overlay
		RankingOverlayManager manager = RankingOverlayManager.getInstance();
		if (manager != null) {
			manager.hide();
		}

		// Check the tournament connection state
		if (!service.isInSession()) {
			return;
		}

		// Forfeit by disconnecting from the tournament
		instance.tournamentActive = false;
		service.disconnect();
	}

	/**
	 * Sends the data to the other players in the current tournament
	 * over the unreliable channel.
	 * 
	 * @param data Data to send to all other players in a match.
	 */
	public final static void unreliablePushDataToOtherPlayers(byte[] data) {
		// Null or zero-length data throws before the initialization check, so misuse is reported
		// even when the SDK is not initialized.
		if ((data == null) || (data.length == 0)) {
			Log.e("Nextpeer",
					"ERROR: [Nextpeer unreliablePushDataToOtherPlayers] data must have content");
			throw new IllegalArgumentException("data cannot be empty");
		}

		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}

		final TournamentService service = TournamentService.getInstance();
		if (service == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}

		service.sendUnreliableMessage(data);
	}
	
	/**
	 * Sends the data to the other players in the current tournament
	 * over the reliable channel.
	 * 
	 * @param data Data to send to all other players in a match.
	 */
	public final static void pushDataToOtherPlayers(byte[] data) {
		if ((data == null) || (data.length == 0)) {
			Log.e("Nextpeer",
					"ERROR: [Nextpeer pushDataToOtherPlayers] data must have content");
			throw new IllegalArgumentException("data cannot be empty");
		}

		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}

		final TournamentService service = TournamentService.getInstance();
		if (service == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}

		service.sendReliableMessage(data);
	}
	
	/*
	 * Validates the user id and checks that the tournament service is ready
	 * for recording control requests.
	 */
	private final static boolean isValidUserId(String userId) {
		
		// Throws for a null or empty userId even when not initialized. The other failures return
		// false with only a warning.
		if(TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("userId cannot be empty or null");
		}
		
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return false;
		}

		final TournamentService service = TournamentService.getInstance();
		if (service == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return false;
		}

		return true;
	}
	
	/**
	 * Requests a score modifier for the recording of a given user.
	 * 
	 * @param userId The target user's id
	 * @param value The modifier value
	 */
	public final static void requestRecordingControlScoreModifier(String userId, int value) {
		
		// A true result guarantees the service existed at check time. It is looked up again here.
		if(isValidUserId(userId)) {
			TournamentService service = TournamentService.getInstance();
			service.modifyRecordingScore(value, userId);
		}
	}
	
	/*
	 *  Accessors to Recording Control (Replays)
	 */

	/**
	 * Requests to pause the recording of a given user.
	 * 
	 * @param userId The target user's id
	 */
	public final static void requestRecordingControlPauseRecording(String userId) {
		if(isValidUserId(userId)) {
			TournamentService service = TournamentService.getInstance();
			service.pauseRecording(userId);
		}
	}

	/**
	 * Requests to resume the recording of a given user.
	 * 
	 * @param userId The target user's id
	 */
	public final static void requestRecordingControlResumeRecording(String userId) {
		if(isValidUserId(userId)) {
			TournamentService service = TournamentService.getInstance();
			service.resumeRecording(userId);
		}
	}

	/**
	 * Requests to stop the recording of a given user.
	 * 
	 * @param userId   The target user's id
	 */
	public final static void requestRecordingControlStopRecording(String userId) {
		if(isValidUserId(userId)) {
			TournamentService service = TournamentService.getInstance();
			service.stopRecording(userId);
		}
	}

	/**
	 * Requests to rewind the recording of a given user.
	 * 
	 * @param userId The target user's id
	 * @param timeDelta Time delta, must not be negative
	 */
	public final static void requestRecordingControlRewindRecording(String userId, int timeDelta) {
		// Zero is a valid delta. Only negative values throw, and they throw before the userId is
		// checked.
		if(timeDelta < 0) {
			throw new IllegalArgumentException("timeDelta cannot be negative");
		}
		
		if(isValidUserId(userId)) {
			TournamentService service = TournamentService.getInstance();
			service.rewindRecording(timeDelta, userId);
		}
	}
	
	/**
	 * Requests to fast forward the recording of a given user.
	 * 
	 * @param userId The target user's id
	 * @param timeDelta Time delta, must not be negative
	 */
	public final static void requestRecordingControlFastForwardRecording(String userId, int timeDelta) {
		if(timeDelta < 0) {
			throw new IllegalArgumentException("timeDelta cannot be negative");
		}
		
		if(isValidUserId(userId)) {
			TournamentService service = TournamentService.getInstance();
			service.fastForwardRecording(timeDelta, userId);
		}
	}
	
	/**
	 * Used to check if the current user participate in a multiplayer tournament
	 * 
	 * @return True if there is an active tournament
	 */
	public final static boolean isCurrentlyInTournament() {
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return false;
		}
		TournamentService service = TournamentService.getInstance();
		if (service == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return false;
		}
		return service.isInTournament();
	}

	/**
	 * Returns current user details for the current tournament
	 * 
	 * @return The current user (tournament player) details if valid, null
	 *         otherwise
	 */
	public final static NextpeerTournamentPlayer getCurrentPlayerDetails() {
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return null;
		}
		UserProfileManager userProfileManager = UserProfileManager.getInstance();
		if (userProfileManager == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return null;
		}
		NPUserProfile userDetails = userProfileManager.getUserProfile();
		if(userDetails == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return null;
		}
		// The local player is always reported with the last flag false.
		return new NextpeerTournamentPlayer(
				userDetails.userDetails.userId,
				userDetails.userDetails.name,
				userDetails.userDetails.imageUrl,
				false);
	}

	/**
	 * Enables or disables the ranking display.
	 *
	 * @param enabled  Whether the ranking display is enabled
	 */
	public final static void enableRankingDisplay(boolean enabled) {
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		RankingOverlayManager manager = RankingOverlayManager.getInstance();
		if (manager == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}

		manager.setEnabled(enabled);
	}
	
	/**
	 * Changing the player name is not supported anymore
	 * @param newPlayerName
	 * 			-  deprecated 
	 */
	@Deprecated
	public final static void changeCurrentPlayerName(final String newPlayerName) {
		NPLog.i("Nextpeer.changeCurrentPlayerName is deprecated");
	}
	
	/**
	 * Changing the player avatar is not supported anymore
	 * @param avatarUrl
	 * 			-  deprecated
	 */
	@Deprecated
	public final static void changeCurrentPlayerAvatarUrl(final String avatarUrl) {
		NPLog.i("Nextpeer.changeCurrentPlayerAvatarUrl is deprecated");
	}

	/**
	 * 
	 * Registers for an event that will fire when all players in the match
	 * raised the event.
	 * 
	 * @param eventName  Event name to register to
	 * @param timeoutInSeconds  The timeout after which the event fires, between 1
	 *                         and 600 seconds
	 */
	public final static void registerToSynchronizedEvent(String eventName, int timeoutInSeconds) {
		if (TextUtils.isEmpty(eventName)) {
			throw new IllegalArgumentException("Illegal event name. eventName cannot be null or empty");
		}
		// The accepted range is 1 to 600 inclusive, so 600 passes and 601 throws.
		if (timeoutInSeconds <= 0) {
			throw new IllegalArgumentException("timeoutInSeconds cannot be zero or negative");
		}
		if (timeoutInSeconds > 10 * 60) {
			throw new IllegalArgumentException("timeoutInSeconds cannot be more than ten minutes");
		}
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		TournamentService service = TournamentService.getInstance();
		if (service == null) {
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}
		// Sync events can be registered only while in a tournament. Otherwise the call is dropped
		// with a warning.
		if(!service.isInTournament()) {
			Log.w("Nextpeer", "Warning: Cannot register the sync event, the tournament has not started yet");
			return;
		}
		service.registerSyncEvent(eventName, timeoutInSeconds);
	}
	
	/**
	 * Always returns 0.
	 * 
	 * @return 0
	 * @deprecated This function is not supported anymore.
	 */
	@Deprecated
	public final static int timeLeftForTournament() {
		return 0;
	}

	/**
	 * Use this API to give Nextpeer SDK specific setting configurations for this
	 * session.
	 * 
	 * @param settings  settings object that manipulates how Nextpeer behaves
	 */
	public final static void setNextpeerSettings(NextpeerSettings settings) {
		if (settings == null) {
			throw new IllegalArgumentException("settings cannot be null");
		}
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		instance.settings = settings;
	}

	/**
	 * Use this API to get Nextpeer SDK setting configurations that was set for
	 * this session.
	 * 
	 * @return setting object that manipulates how Nextpeer behaves
	 */
	public final static NextpeerSettings getNextpeerSettings() {
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return null;
		}

		return instance.settings;
	}

	/**
	 * @return the NextpeerListener that was set on NextpeerSdk initialization
	 */
	public final static NextpeerListener getNextpeerListener() {
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return null;
		}

		return instance.listener;
	}

	/**
	 * @return taker for manual screenshot taking
	 */
	public final static NextpeerScreenshotTaker getScreenshotTaker() {
		if (!Nextpeer.isNextpeerInitialized()) {
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return null;
		}
		
		return instance.screenshotTaker;
	}
	
	/**
	 * @return Returns the context used to create Nextpeer to be used in performing
	 * game actions.
	 */
	protected final Context getContext() { 
		return mContext;
	}
	
	/**
	 * Notifying that the Nextpeer's screen showed on the game
	 */
	protected static void notifyNextpeerAppear() {
		// Requires an initialized SDK with a non-null listener. If getNextpeerListener returns
		// null, this call throws a NullPointerException. The same holds for the other notify
		// methods and the tournament callbacks below.
		getNextpeerListener().onNextpeerAppear();
	}

	/**
	 * Notifying that the Nextpeer's screen disappeared from the game
	 */
	protected static void notifyNextpeerDisappear() {
		getNextpeerListener().onNextpeerDisappear();
	}

	/**
	 * Notifying that the user returned to the game.
	 */
	protected static void notifyReturnToGame() { 

		// Disconnect if connected.
		TournamentService service = TournamentService.getInstance();
		// The tournament is left before analytics are sent and before the game is notified.
		if (service != null) {
			service.disconnect();
		}

		Analytics.trackEvent("NPA_NEXTPEER_BACK_TO_GAME");
		// Flushing here sends the queued events when the user returns to the game.
		Analytics.flush();

		// Raise the event in the client application
		getNextpeerListener().onNextpeerReturnToGame();
	}
	
	/**
	 * For internal-use only, retrieve and clear the last posted share data
	 * @return Data to be shared or null
	 */
	protected static String consumePendingShareData() { 
		// Read-and-clear: a second call returns null until new data is stored. The SDK must be
		// initialized, because instance is dereferenced directly.
		Context context = instance.mContext;
		
		String sharedData = ShareDataStore.getPendingData(context);
		ShareDataStore.setPendingData(context, null);
		
		return sharedData;
	}

	/**
	 * Initializes Nextpeer services
	 * 
	 * This function can be called only once.
	 */
	private void initServices() {

		// Initialize the web service provider
		WebServiceProvider.init(mContext);
		
		// Initializing the screen manager for managing screen states
		ScreenManager.initialize(mContext);
		
		// App context
		AppContext.initialize(mContext);
		
		StringService.init(mContext);
		
		AccountManager.init();
		
		ImageLoader.initialize(mContext);

		UserProfileManager.init();

		// TournamentService must be initialized before getInstance is used below to attach the
		// listener.
		TournamentService.initialize();

		LeaderboardManager.initialize();
		
		MatchManager.initialize();

		BackgroundImageManager.init(mContext);

		// Initialize push notifications
		PushServiceManager.init(mContext);
		
		// The listener is attached only once, because initServices runs only once.
		TournamentService.getInstance().addListener(tournamentListener);

		RankingOverlayManager.initialize(mContext);

		BuddyManager.init();
		
		ScreenshotBuffer.initialize(mContext);

		// Start analytics
		Analytics.init(mContext.getPackageName());
		
		// A launch sequence of 1 marks the first initialization.
		boolean firstTimeInit =
				SecurePreferences.getInstance().getLaunchSequence() == 1;
		if (firstTimeInit) {
			Analytics.trackEvent("NPA_NEXTPEER_FIRST_TIME_INIT");
		} else {
			Analytics.trackEvent("NPA_NEXTPEER_INIT");
		}
		
		// Send the queued analytics events on later starts
		if (!firstTimeInit) {
			Analytics.flush();
		}
		
	}
	
	private final TournamentListener tournamentListener = new TournamentListener() {

		@Override
		public void onEncounterTablerError() {
			if(!Nextpeer.this.tournamentActive) {
				return;
			}
		}
		
		@Override
		public void onTournamentStart(int randomSeed) {
			// The active flag is set before any of the early returns below. A missing service,
			// tournament or profile therefore skips the listener but still marks the tournament
			// active.
			Nextpeer.this.tournamentActive = true;
			
			TournamentService tournamentService = TournamentService.getInstance();
			if(tournamentService == null) {
				return;
			}
			Tournament tournamentInfo = tournamentService.getTournamentInfo();
			if(tournamentInfo == null) {
				return;
			}
			UserProfileManager userProfileManager = UserProfileManager.getInstance();
			if(userProfileManager == null) {
				return;
			}
			NPUserProfile userDetails = userProfileManager.getUserProfile();
			if(userDetails == null) {
				return;
			}
			
			// The count includes the local player. For example, 4 players give a count of 4 and 3
			// opponents.
			int playerCount = tournamentService.getPlayers().size();
			
			// The checks above are the same ones getCurrentPlayerDetails makes, so it returns a
			// non-null player here.
			NextpeerTournamentPlayer localPlayer = Nextpeer.getCurrentPlayerDetails();
			List<NextpeerTournamentPlayer> opponentPlayers = new ArrayList<NextpeerTournamentPlayer>();
			
			List<TournamentPlayer> players = tournamentService.getPlayers();
			for(TournamentPlayer p : players) {
				// Opponents are matched by player id. TextUtils.equals treats two nulls as equal
				// and a null against a value as different.
				if(!TextUtils.equals(p.userId, localPlayer.playerId)) {
					opponentPlayers.add(getPlayerDetails(p));
				}
			}
			
			NextpeerTournamentStartData startInfo =
					new NextpeerTournamentStartData(
							tournamentInfo.getId(),
							tournamentInfo.getName(),
							randomSeed,
							localPlayer,
							opponentPlayers,
							playerCount);
			getNextpeerListener().onTournamentStart(startInfo);
		}

		@Override
		public void onTournamentEnd() {
			// Cleared before the early returns, so the flag ends up false even when the listener
			// is not notified.
			Nextpeer.this.tournamentActive = false;
			
			TournamentService tournamentService = TournamentService.getInstance();
			if(tournamentService == null) {
				return;
			}
			Tournament tournamentInfo = tournamentService.getTournamentInfo();
			if(tournamentInfo == null) {
				return;
			}
			UserProfileManager userProfileManager = UserProfileManager.getInstance();
			if(userProfileManager == null) {
				return;
			}
			NPUserProfile userDetails = userProfileManager.getUserProfile();
			if(userDetails == null) {
				return;
			}
			
			int playerCount = tournamentService.getPlayers().size();
			
			NextpeerTournamentPlayer localPlayer = Nextpeer.getCurrentPlayerDetails();
			List<NextpeerTournamentPlayer> opponentPlayers = new ArrayList<NextpeerTournamentPlayer>();
			
			List<TournamentPlayer> players = tournamentService.getPlayers();
			for(TournamentPlayer p : players) {
				if(!TextUtils.equals(p.userId, localPlayer.playerId)) {
					opponentPlayers.add(getPlayerDetails(p));
				}
			}
			
			NextpeerTournamentEndData endInfo =
					new NextpeerTournamentEndData(
							tournamentInfo.getId(),
							localPlayer,
							opponentPlayers,
							playerCount);
			// Notify the user
			getNextpeerListener().onTournamentEnd(endInfo);
			
			// Tournament ends, setting the user profile again
			UserProfileManager.getInstance().fetchUserProfile();
		}

		@Override
		public void onReceiveTournamentPulse() {
			
			TournamentService tournamentService = TournamentService.getInstance();
			if(tournamentService == null) {
				return;
			}
			List<TournamentPlayer> participants = tournamentService.getPlayers();
			
			List<NextpeerTournamentPlayerResult> tournamentStatusList =
					new ArrayList<NextpeerTournamentPlayerResult>();
			
			for(TournamentPlayer tmpPlayer : participants) {
				NextpeerTournamentPlayer player = new NextpeerTournamentPlayer(
						tmpPlayer.userId,
						tmpPlayer.name,
						tmpPlayer.avatarUrl,
						tmpPlayer.isAi());
				
				// A player counts as playing only in the InPlay state and as forfeited only in the
				// Forfeit state. Every other state reports both as false.
				boolean playerStatus = tmpPlayer.getState().equals(PlayerState.InPlay);
				boolean playerForfeited = tmpPlayer.getState().equals(PlayerState.Forfeit);
				
				// A missing score is reported as 0.
				int playerScore = 0;
				if (tmpPlayer.getScore() != null) {
					playerScore = tmpPlayer.getScore().intValue();
				}
				
				NextpeerTournamentPlayerResult playerResult = new NextpeerTournamentPlayerResult(
						player,
						playerStatus,
						playerForfeited,
						playerScore); 
				
				tournamentStatusList.add(playerResult);
			}
			
			NextpeerTournamentStatusInfo statusInfo = new NextpeerTournamentStatusInfo(tournamentStatusList);
			
			// Notify the user
			getNextpeerListener().onReceiveTournamentStatus(statusInfo); 
		}

		@Override
		public void onReceiveReliableCustomMessage(byte[] data, TournamentPlayer player) {
			NextpeerTournamentCustomMessage message =
					new NextpeerTournamentCustomMessage(
							player.userId,
							player.name,
							player.avatarUrl,
							data,
							player.isAi());
			
			// Notify the user
			getNextpeerListener().onReceiveTournamentCustomMessage(message);
		}
		
		@Override
		public void onReceiveUnreliableCustomMessage(byte[] data, TournamentPlayer player) {
			NextpeerTournamentCustomMessage message =
					new NextpeerTournamentCustomMessage(
							player.userId,
							player.name,
							player.avatarUrl,
							data,
							player.isAi());
			
			// Notify the user
			getNextpeerListener().onReceiveUnreliableTournamentCustomMessage(message);
		}

		@Override
		public void onFireSyncEvent(String eventName, ReleaseReason reason) {
			// Any reason not covered by a case keeps the ALL_REACHED default.
			NextpeerSynchronizedEventFire nextpeerReason = NextpeerSynchronizedEventFire.ALL_REACHED;
			
			switch(reason) {
			case ALL_REACHED:
				nextpeerReason = NextpeerSynchronizedEventFire.ALL_REACHED;
				break;
			case ALREADY_FIRED:
				nextpeerReason = NextpeerSynchronizedEventFire.ALREADY_FIRED;
				break;
			case TIMEOUT:
				nextpeerReason = NextpeerSynchronizedEventFire.TIMEOUT;
				break;
			}
			
			getNextpeerListener().onReceiveSynchronizedEvent(eventName, nextpeerReason);
		}

	};
	
	/**
	 * Converts an internal tournament player into the public player type, field by field.
	 */
	static NextpeerTournamentPlayer getPlayerDetails(TournamentPlayer player) {
		return new NextpeerTournamentPlayer(
				player.userId,
				player.name,
				player.avatarUrl,
				player.isAi());
	}

	/** A listener that will notify the caller once nextpeer has launched in case startActivity flag is set to false. */
	protected interface OnNextpeerLaunchCompletedListener {
		
		/**
		 * Called once nextpeer was completed launched but the actual activity wasn't started.
		 */
		void onNextpeerLaunchedWithoutStartActivity();
	}
	
	/**
	 * Set on tournament start, and cleared on tournament end, on a controlled tournament over, and
	 * on forfeit.
	 */
	private boolean tournamentActive = false;
	/**
	 * Guards initServices. It is set once under the instance lock and never cleared.
	 */
	private boolean initialized = false;
	/**
	 * True while a launch is in progress. See launchInternal.
	 */
	private boolean launching = false;

	private Context mContext = null;

	/**
	 * Created lazily in onStart on the main looper, then reused.
	 */
	private Handler mainHandler = null;

	/*
	 * gameKey manages it internally
	 */
	private final String mGameKey;

	/*
	 * Callback interface
	 */
	private final NextpeerListener listener;

	/*
	 * Singleton instance
	 */
	private static Nextpeer instance = null;

	/**
	 * Settings manipulate how Nextpeer behaves
	 */
	private NextpeerSettings settings = null;

	/**
	 * Taker for making manual screenshots
	 */
	private final NextpeerScreenshotTaker screenshotTaker;
}
