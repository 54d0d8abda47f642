/*
 * Shows and hides a floating window with the local player's tournament rank, driven by tournament
 * events. The single instance is built by initialize, and its constructor registers a listener
 * with the tournament service. On each pulse the listener finds the local player's index and a
 * window of up to three neighbouring players. The first time, it creates a rank view, fills it
 * with showRanks and posts showRunnable; later pulses call updateRanks instead. Error, finish and
 * end events, and disabling, post hideRunnable, which removes the window and clears rankView so
 * the next pulse builds a new view.
 */
package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.R;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.tournament.TournamentListener;
import com.pelverix.android.tournament.TournamentService;
import com.pelverix.android.tournament2.TournamentPlayer;

import java.util.ArrayList;
import java.util.List;

public final class RankingOverlayManager {
	
	/**
	 * The singleton instance.
	 */
	private static RankingOverlayManager instance = null;
	
	/**
	 * Initialize the manager
	 */
	public static void initialize(Context context) {
		// Repeat calls keep the first instance, so a context passed later is ignored.
		if (null != instance) {
			return;
		}
		
		instance = new RankingOverlayManager(context);
	}
	
	/**
	 * Returns the singleton instance.
	 * 
	 * @return the singleton instance.
	 */
	public static RankingOverlayManager getInstance() {
		// When initialize has not run, this logs a console warning and still returns null, so
		// callers must check the result.
		if (null == instance) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + RankingOverlayManager.class.getSimpleName() + " without initialize it first");
		}
		
		return instance;
	}
	
	/**
	 * The view that displays the ranking overlay
	 */
	private NPRanksView rankView = null;
	
	/**
	 * Indicated if notification is enabled 
	 */
	private boolean enabled = false;
	
	/**
	 * What's the context to use to get resources from
	 */
	private final Context context;
	
	/**
	 * Used to manage windows
	 */
	private final WindowManager windowManager;
	
	/**
	 * Handles message in the UI thread
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Which runnable to use to display the ranking overlay
	 */
	private final Runnable showRunnable = new Runnable() {

		@Override
		public void run() {
			// A hide may have run between posting and running this, clearing the view; in that
			// case nothing is shown.
			if (null == RankingOverlayManager.this.rankView) {
				return;
			}
			
			// A view that is already attached is detached first, so it is never added to the
			// window manager twice.
			if (null != RankingOverlayManager.this.rankView.getParent()) {
				// Remove first
				RankingOverlayManager.this.windowManager.removeView(RankingOverlayManager.this.rankView);
			}
			
			Resources resources = RankingOverlayManager.this.context.getResources();
			
			// Get layout resources
			final int xPadding = (int)resources.getDimension(R.dimen.np__ranks_display_view_x_layout_padding);
			final int yPadding = (int)resources.getDimension(R.dimen.np__ranks_display_view_y_layout_padding);
			
			// Determine the view's position
			int xOffset = 0;
			int yOffset = 0;
			// These defaults apply when the configured position matches none of the cases below.
			int gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			
			// The offsets push the view away from the edge it is anchored to: x padding for left
			// and right anchors, y padding for top and bottom anchors.
			switch (Nextpeer.getNextpeerSettings().inGameNotificationPosition) {
				case TOP:
					xOffset = 0;
					yOffset = yPadding;
					gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
					break;
					
				case BOTTOM:
					xOffset = 0;
					yOffset = yPadding;
					gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
					break;
					
				case TOP_LEFT:
					xOffset = xPadding;
					yOffset = yPadding;
					gravity = Gravity.LEFT | Gravity.TOP;
					break;
					
				case BOTTOM_LEFT:
					xOffset = xPadding;
					yOffset = yPadding;
					gravity = Gravity.LEFT | Gravity.BOTTOM;
					break;
					
				case TOP_RIGHT:
					xOffset = xPadding;
					yOffset = yPadding;
					gravity = Gravity.RIGHT | Gravity.TOP;
					break;
					
				case BOTTOM_RIGHT:
					xOffset = xPadding;
					yOffset = yPadding;
					gravity = Gravity.RIGHT | Gravity.BOTTOM;
					break;
					
				case LEFT:
					xOffset = xPadding;
					yOffset = 0;
					gravity = Gravity.LEFT;
					break;
					
				case RIGHT:
					xOffset = xPadding;
					yOffset = 0;
					gravity = Gravity.RIGHT;
					break;
		
				default:
					break;
			}
			
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
			        WindowManager.LayoutParams.TYPE_TOAST,
			        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
			        PixelFormat.TRANSLUCENT);
	
			params.x = xOffset;
			params.y = yOffset;
			params.gravity = gravity;
			// This test holds only when every horizontal gravity bit is set, as with
			// FILL_HORIZONTAL; CENTER_HORIZONTAL, LEFT or RIGHT alone do not meet it.
			if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.HORIZONTAL_GRAVITY_MASK) {
				params.horizontalWeight = 1.0f;
			}
			if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.VERTICAL_GRAVITY_MASK) {
				params.verticalWeight = 1.0f;
			}
			
			// TYPE_TOAST with the not-focusable and not-touchable flags shows the overlay without
			// taking input away from the game beneath it.
			RankingOverlayManager.this.windowManager.addView(RankingOverlayManager.this.rankView, params);
		}
		
	};
	
	/**
	 * Which runnable to use to hide the ranking overlay
	 */
	private final Runnable hideRunnable = new Runnable() {

		@Override
		public void run() {
			if (null == RankingOverlayManager.this.rankView) {
				return;
			}
			
			if (null != RankingOverlayManager.this.rankView.getParent()) {
				RankingOverlayManager.this.windowManager.removeView(RankingOverlayManager.this.rankView);
			}
			
			// Clearing the reference makes the next enabled pulse create and show a fresh view.
			RankingOverlayManager.this.rankView = null;
		}
		
	};
	
	/**
	 * Listens to in game tournament events
	 */
	private final TournamentListener tournamentListener = new TournamentListener() {

		@Override
		public void onEncounterWebServicesError(Throwable e) {
			// Every error and end event goes through the same posted hide.
			scheduleHide();
		}

		@Override
		public void onEncounterTablerError() {
			scheduleHide();
		}

		@Override
		public void onCurrentPlayerFinished() {
			scheduleHide();
		}

		@Override
		public void onTournamentEnd() {
			scheduleHide();
		}

		@Override
		public void onReceiveTournamentPulse() {
			// A disabled overlay is simply not updated here; setEnabled is what hides a visible
			// view.
			if (false == enabled) {
				return;
			}
			
			if (false == TournamentService.getInstance().isInTournament()) {
				return;
			}
			
			List<TournamentPlayer> players = TournamentService.getInstance().getPlayers();
			
			// Don't bother to display scores if there's less than 2 players
			int playersCount = players.size();
			if (playersCount < 2) {
				return;
			}
			
			// currentPlayerIndex counts the players before the first local player, so a local
			// player in third place gives 2.
			boolean hasFoundCurrentPlayer = false;
			int currentPlayerIndex = 0;
			for (TournamentPlayer player : players) {
				if (false == hasFoundCurrentPlayer &&
					player.isLocalPlayer()) {
					hasFoundCurrentPlayer = true;
				}
				
				if (false == hasFoundCurrentPlayer) {
					++currentPlayerIndex;
				}				
			}
			
			// Without the local player there is no rank to show.
			if (false == hasFoundCurrentPlayer) {
				return;
			}
			
			boolean updatedWithNewOffset = false;
			// The window keeps the player near the middle and clamps it to the list. With 5
			// players, index 0 gives first 0, index 2 gives first 1 (ranks 1 to 3), and index 4
			// gives min(3, 2) = 2 (ranks 2 to 4). With 2 players the result is first 0 and
			// visibleCount 2.
			final int first = Math.max(Math.min(currentPlayerIndex - 1, playersCount - 3), 0);
			final int visibleCount = Math.min(3, playersCount);
			final int last = first + visibleCount;
			List<TournamentPlayer> currentVisiblePlayers = players.subList(first, last);
			
			List<String> currentVisibleAvatars = new ArrayList<String>(currentVisiblePlayers.size());
			for (TournamentPlayer player : currentVisiblePlayers) {
				// A null avatar URL becomes an empty string, so the views get a non-null entry for
				// every visible player.
				final String avatar = null != player.avatarUrl ? player.avatarUrl : "";
				currentVisibleAvatars.add(avatar);
			}
			
			// Check if need to update the view
			if (null == RankingOverlayManager.this.rankView) {
				// The style and alignment are read only when a view is created, so a settings
				// change takes effect after the next hide.
				switch (Nextpeer.getNextpeerSettings().inGameNotificationStyle) {
					case SOLO:
						RankingOverlayManager.this.rankView = new NPRanksSoloView(RankingOverlayManager.this.context);
						break;
						
					case LIST:
						switch (Nextpeer.getNextpeerSettings().inGameNotificationAlignment) {
							case HORIZONTAL:
								RankingOverlayManager.this.rankView = new NPRanksListHorizontalView(RankingOverlayManager.this.context);
								break;
								
							case VERTICAL:
								RankingOverlayManager.this.rankView = new NPRanksListVerticalView(RankingOverlayManager.this.context);
								break;
								
							default:
								throw new IllegalArgumentException("Unknown notification alignment, could not create list rank view. Notification alignment = " + Nextpeer.getNextpeerSettings().inGameNotificationAlignment);
						}
						break;
						
					default:
						throw new IllegalArgumentException("Unknown notification style, could not create view. Notification Style = " + Nextpeer.getNextpeerSettings().inGameNotificationStyle);
				}
				
				// The view is filled before the show is posted; the window itself is added later,
				// on the main looper.
				RankingOverlayManager.this.rankView.showRanks(first, visibleCount, currentVisibleAvatars, currentPlayerIndex, playersCount);
				updatedWithNewOffset = true;
				
				handler.post(showRunnable);
			}
			
			// An existing view gets the new window of ranks through updateRanks.
			if (false == updatedWithNewOffset) {
				RankingOverlayManager.this.rankView.updateRanks(first, visibleCount, currentVisibleAvatars, currentPlayerIndex);
			}
		}
	};
	
	/**
	 * Don't allow external to instantiate the class.
	 */
	private RankingOverlayManager(Context context) {
		// Because the listener is registered here, pulses reach the manager as soon as initialize
		// runs, and the overlay starts out enabled.
		TournamentService.getInstance().addListener(this.tournamentListener);
		this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		this.enabled = true;
		this.context = context;
	}
	
	/**
	 * Enable/Disable the ranking overlay
	 * 
	 * @param enabled TRUE to enable the ranking overlay
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Turning the overlay back on shows nothing at once; the next pulse creates the view.
		if (false == this.enabled && null != this.rankView) {
			scheduleHide();
		}
	}
	
	/**
	 * Hides the ranking overlay if it is displayed.
	 */
	public void hide() {
		// Unlike scheduleHide, this posts nothing when no view exists.
		if (this.rankView != null){
			handler.post(hideRunnable);
		}
	}
	
	/**
	 * Hides the current in game ranking view.
	 */
	private void scheduleHide() {
		handler.post(hideRunnable);
	}
}
