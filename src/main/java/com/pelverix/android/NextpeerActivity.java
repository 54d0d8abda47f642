/*
 * Hosts the dashboard's MainFragment in a fullscreen activity and picks its opening tab from a
 * boolean extra that one of the static launch helpers puts on the intent. On first creation,
 * onCreate reads these extras. The disconnect extra shows only a dialog that finishes the
 * activity. The results extra and push types set screenMode and launchArguments, which initScreen
 * then passes to the fragment. For push launches, initScreen waits for launchInternal's callback.
 * Events are received only between onResume and onPause. Back presses and sign-out close the
 * activity only after ScreenManager.requestClose calls back.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddy.BuddyManager;
import com.pelverix.android.challenges.MatchManager;
import com.pelverix.android.events.AuthorizationFailureEvent;
import com.pelverix.android.events.CancelLoadingEvent;
import com.pelverix.android.events.SessionEvent;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.push.messages.NPPushMessageType;
import com.pelverix.android.tournament.TournamentService;
import com.pelverix.android.ui.ScreenManager;
import com.pelverix.android.ui.base.BackgroundImageManager;
import com.pelverix.android.ui.base.DialogBuilder;
import com.pelverix.android.ui.base.DialogUtils;
import com.pelverix.android.ui.main.MainFragment;
import com.pelverix.android.ui.tournaments.ChallengesFragment;

/**
 * This class is responsible of hosting all the fragments of the Dashboard.
 */
@SuppressLint("Registered")
public class NextpeerActivity extends FragmentActivity {

	/**
	 * A reference to the dashboard fragment we are hosting here.
	 */
	private MainFragment dashboardFragment;
	
	/**
	 * The initial tab to be opened.
	 */
	private int screenMode = MainFragment.TabIds.STREAM;
	
	/**
	 * Used to pass arguments to the tab we wish to launch.
	 */
	private Bundle launchArguments;

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView, so the inflated layout and
		// any restored views use it.
		setTheme(R.style.NP__Theme);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.np__activity_main);
		
		// The layout's own background stays unless BackgroundImageManager exists and returns a
		// drawable.
		final ImageView backgroundImage = (ImageView)findViewById(R.id.np__app_background_view);
		if (backgroundImage != null) {
			final BackgroundImageManager backgroundImageManager = BackgroundImageManager.getInstance();
			Drawable bgDrawable = null;
			if (backgroundImageManager != null) {
				bgDrawable = backgroundImageManager.getBackgroundDrawable();
			}
			if (bgDrawable != null) {
				// setBackground exists only from JELLY_BEAN (API 16), so older devices fall back
				// to setBackgroundDrawable, which is why NewApi is suppressed.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					backgroundImage.setBackgroundDrawable(bgDrawable);
				}
				else {
					backgroundImage.setBackground(bgDrawable);
				}
			}
		}
		
		// To avoid recreating the fragment on every onCreate.
		if (savedInstanceState == null) {
			
			// Check if we should show a specific screen
			final Bundle extras = getIntent().getExtras();
			// Only the key's presence counts, not its boolean value.
			final boolean showResults = extras != null && extras.containsKey("EXTRA_BOOL_SHOW_RESULTS");
			
			if (showResults == true) {
				Bundle bundle = null;
				Intent intent = getIntent();
				if (intent != null) {
					bundle = intent.getExtras();
				}
				final boolean hasResultsExtra = (bundle != null && bundle.containsKey("EXTRA_BOOL_SHOW_RESULTS"));
				if (hasResultsExtra) {
					// launchResultsScreen leads here: the dashboard opens on the SHARE_MOMENTS
					// tab, and its arguments select the Results page built from the tournament
					// connect params.
					launchArguments = ChallengesFragment.createArguments(ChallengesFragment.TournamentPage.Results,
							TournamentService.getInstance().getConnectParams(), new Bundle());
					screenMode = MainFragment.TabIds.SHARE_MOMENTS;
				}
			}
			
			// This is checked after the results flag but before the push flag, so when both are
			// set the disconnect dialog wins.
			final boolean showNetworkDisconnectDialog = extras != null && extras.containsKey("EXTRA_BOOL_SHOW_DISCONNECT");
			if (showNetworkDisconnectDialog == true) {
				final Resources resources = getResources();
				final StringService stringService = StringService.getInstance();
				if (resources != null && stringService != null) {
					final DialogBuilder dialog = new DialogBuilder(this);
					// Both texts are looked up in two steps: the resource string is a key, and
					// StringService maps that key to the text shown.
					dialog.setMessage(stringService.getString(resources.getString(R.string.np__string_service_launch_no_network_error_key)))
							.setPositiveButton(stringService.getString(resources.getString(R.string.np__string_service_general_button_ok_key)), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (dialog != null) {
								dialog.dismiss();
							}
							
							// OK closes the activity, because no dashboard was created beneath the
							// dialog.
							finish();
						}
					});
					dialog.show();
				}
				// Returning skips initScreen, so dashboardFragment stays null and onBackPressed
				// then does nothing.
				return;
			}
			
			final boolean showPushMsg = extras != null && extras.containsKey("EXTRA_BOOL_SHOW_PUSH_MSG");
			if (showPushMsg == true) {
				final String bundledPayload = Nextpeer.consumePendingShareData();
				// The payload is read as the name of an NPPushMessageType constant, so valueOf
				// needs the exact constant name.
				NPPushMessageType pushMessageType = NPPushMessageType.valueOf(bundledPayload);
				switch (pushMessageType) {
				case CHALLENGE_INVITE:
				case CHALLENGE_OVER:
					screenMode = MainFragment.TabIds.CHALLENGES;
					// The push came while the game was in front: the tab fetches what it told of
					MatchManager.getInstance().invalidate();
					break;
				case BUDDY_REQUEST:
				case BUDDY_REQUEST_APPROVED:
					// Buddy pushes open the buddies tab and invalidate BuddyManager, in the same
					// way challenge pushes invalidate MatchManager.
					screenMode = MainFragment.TabIds.BUDDIES;
					BuddyManager.getInstance().invalidate();
					break;
				default:
					// Any other type opens the stream tab, the same tab a plain launch uses.
					screenMode = MainFragment.TabIds.STREAM;
					break;
				}
				
				// Here initScreen runs only from this callback, once launchInternal reports that
				// it did not start another activity; until then the chosen tab waits in
				// screenMode.
				Nextpeer.launchInternal(false, new Nextpeer.OnNextpeerLaunchCompletedListener() {
					
					@Override
					public void onNextpeerLaunchedWithoutStartActivity() {
						// Complete normal launch
						initScreen();
					}
				});
				
				// Returning keeps the normal initScreen call below from building a second
				// dashboard.
				return;
			}
			
			// Finish normal launch
			initScreen();
		}
		else {
			// On recreation the fragment manager has already restored the dashboard, so the one in
			// its container is reused instead of adding a new one; none after the disconnect screen.
			dashboardFragment = (MainFragment)getSupportFragmentManager().findFragmentById(R.id.np__app_container);
		}
	}
	
	/**
	 * Must run after onCreate has settled screenMode and launchArguments. replace leaves a single
	 * dashboard in the container. The tab is set on the fragment object right after the
	 * transaction is committed.
	 */
	public void initScreen() {
		dashboardFragment = new MainFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.np__app_container, dashboardFragment).commit();
		dashboardFragment.setPendingTab(screenMode, launchArguments);
		Nextpeer.notifyNextpeerAppear();
		applyFullscreen();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// No fragment means the UI hasn't finished initializing.
		if (dashboardFragment != null && !MainFragment.handleBackPress()) {
			// Reached only when a dashboard exists and MainFragment.handleBackPress returned
			// false. Closing is then asked of ScreenManager, and its allowToCloseApplication
			// callback dismisses with shouldFinish true. Without a ScreenManager, the press only
			// flushes analytics.
			final ScreenManager screenManager = ScreenManager.getInstance();
			if (screenManager != null) {
				screenManager.requestClose(SessionEvent.ActionType.BackPress, new ScreenManager.CloseAllowedListener() {
					
					@Override
					public void allowToCloseApplication() {
						onShouldDismiss(true);
					}
				});
			}
			
			// Analytics are flushed on every back press the fragment did not handle, whether or
			// not closing is allowed.
			Analytics.flush();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		// Leaving the dashboard cancels a tournament loading in progress, so its room does not
		// start without the player.
		EventBus.getDefault().post(new CancelLoadingEvent());
		
		// resetPending is static, yet it is called only when a ScreenManager instance exists.
		if (ScreenManager.getInstance() != null) {
			ScreenManager.resetPending();
		}
		
		Analytics.flush();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The base class dispatches the result first, and then it is forwarded to
		// NextpeerExternalActivitiesManager.
		NextpeerExternalActivitiesManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Fullscreen is reapplied on every focus change, gained or lost, not only at initScreen.
		applyFullscreen();
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Unregistering here pairs with registering in onResume, so
		// onEvent(AuthorizationFailureEvent) is delivered only while the activity is in the
		// foreground.
		EventBus.getDefault().unregister(this);
		
		super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		EventBus.getDefault().register(this);
		
		super.onResume();
	}
	
	/**
	 * Applies fullscreen.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	private void applyFullscreen() {
		final Window window = getWindow();
		if (window == null) {
			return;
		}
		
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The immersive sticky flags exist only from KITKAT (API 19); older devices get
		// FLAG_FULLSCREEN alone, which hides the status bar but not the navigation bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			final View decorView = window.getDecorView();
			if (decorView != null) {
				decorView.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
	}
	
	/**
	 * Starts the Nextpeer Dashboard activity UI.
	 * @param context The context from which to start the activity.
	 */
	public static void startNextpeerUI(Context context) {
		// FLAG_ACTIVITY_NEW_TASK is required because the start goes through the application
		// context, which is not an activity.
		final Intent intent = new Intent(context, NextpeerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
		
		final WebServiceProvider webServiceProvider = WebServiceProvider.getInstance();
		// The launch is reported after the start request and does not affect it; success and
		// failure are only logged.
		webServiceProvider.logLaunch(new ResponseCallback() {
			
			@Override
			public void onSuccess(JsonData response) {
				NPLog.d("Successfully reported Nextpeer dashboard launch");
			}
			
			@Override
			public void onFailure(Throwable error, String responseMessage, Integer errorCode) {
				NPLog.e("Failed to report Nextpeer dashboard launch - " + error.getMessage());
			}
		});
		
	}
	
	static void launchDisconnectScreen(Context context) {
		final Intent intent = new Intent(context, NextpeerActivity.class);
		// SINGLE_TOP avoids stacking a second instance when one is already on top of the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("EXTRA_BOOL_SHOW_DISCONNECT", true);
		context.getApplicationContext().startActivity(intent);
	}
	
	static void launchResultsScreen(Context context) {
		final Intent intent = new Intent(context, NextpeerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("EXTRA_BOOL_SHOW_RESULTS", true);
		context.getApplicationContext().startActivity(intent);
	}
	
	static void launchPushScreen(Context context) {
		final Intent intent = new Intent(context, NextpeerActivity.class);
		// CLEAR_TOP removes activities above an existing instance. Unlike the other helpers, this
		// one starts from the given context rather than the application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXTRA_BOOL_SHOW_PUSH_MSG", true);
		context.startActivity(intent);
	}

	/**
	 * Dismisses the dashboard.
	 * @param shouldFinish Determines if the game should be notified of the return to it.
	 */
	public void onShouldDismiss(boolean shouldFinish) {
		// Only the back-press path passes true, so notifyReturnToGame runs before
		// notifyNextpeerDisappear; a false call skips it.
		if (shouldFinish == true) {
			Nextpeer.notifyReturnToGame();
		}
		
		Nextpeer.notifyNextpeerDisappear();
		finish();
	}
	
	/**
	 * Called when the user has been signed out.
	 * @param event The event.
	 */
	public void onEvent(AuthorizationFailureEvent event) {
		// On OK, closing is requested with SignOut. If it is allowed, finish is called directly,
		// not onShouldDismiss, so neither notify call on Nextpeer is made.
		DialogUtils.showAlertFromResources(this, 0,
				R.string.np__string_service_general_signed_out_text_key, 0, 0,
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ScreenManager.getInstance().requestClose(SessionEvent.ActionType.SignOut, new ScreenManager.CloseAllowedListener() {
							
							@Override
							public void allowToCloseApplication() {
								finish();
							}
						});
					}
				}, null);
	}
}
