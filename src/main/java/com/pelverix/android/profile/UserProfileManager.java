/*
 * Keeps one process-wide copy of the user profile and settings and coordinates fetching them from
 * the web service. refreshSettings and fetchUserProfile start requests under the instance lock;
 * state records which request is in flight, and callers arriving meanwhile are queued in
 * pendingCallbacks. Each completed settings or profile request ends in finishFetch, which
 * substitutes a localized default name when nobody is logged in, returns to IDLE, runs the queued
 * callbacks and, on success, posts a ProfileChangedEvent. init must run before getInstance; the
 * constructor registers on the EventBus so a sign-out cancels any request and drops the profile.
 */
package com.pelverix.android.profile;

import de.greenrobot.event.EventBus;

import android.content.Context;

import com.pelverix.android.R;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.common.AppContext;
import com.pelverix.android.events.ProfileChangedEvent;
import com.pelverix.android.events.SessionEvent;
import com.pelverix.android.http.CancellableRequest;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.JsonParseException;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.localization.StringService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.NPUserProfile.UserDetails;
import com.pelverix.android.ui.dialogs.PersonalImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class UserProfileManager {

	private static UserProfileManager instance = null;
	
	/**
	 * States of the settings and profile fetches
	 */
	private enum FetchState {
		IDLE,
		FETCHING_SETTINGS,
		FETCHING_PROFILE
	}
	
	/**
	 * IDLE means no settings or profile request is in flight; settingsRequest holds whichever of
	 * the two is running so it can be cancelled.
	 */
	private FetchState state = FetchState.IDLE;
	private NPUserProfile profile = null;
	private CancellableRequest settingsRequest = null;
	/**
	 * Callbacks waiting on the current fetch; null when empty, handed off and cleared by
	 * finishFetch.
	 */
	private List<FetchCallback> pendingCallbacks = null;
	
	public interface ProfileUpdateCallback {
		
		public void onSuccess(final UserDetails userDetails);
		
		public void onFailure();
	}
	
	public interface FetchCallback {
		
		public void onSuccess();
		
		public void onFailure();
	}
	
	public interface OpponentCallback {
		
		public void onSuccess(final UserDetails userDetails);
		
		public void onFailure();
	}
	
	/**
	 * Later calls keep the first instance.
	 */
	public static void init() {
		if (instance != null) {
			return;
		}
		
		instance = new UserProfileManager();
	}
	
	/**
	 * Only logs a warning when init has not run, so callers can still receive null.
	 */
	public static UserProfileManager getInstance() {
		if (instance == null) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + UserProfileManager.class.getSimpleName() + " without initialize it first");
		}
		
		return instance;
	}
	
	private UserProfileManager() {
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Three outcomes: a forced call cancels any in-flight request and starts a new settings fetch;
	 * otherwise the callback is queued while a fetch runs so it shares that result; with nothing
	 * running, settings are fetched only when no profile is held. Example: forced=false, state
	 * IDLE and a profile held skips the network and calls callback.onSuccess directly, outside the
	 * lock.
	 */
	public final void refreshSettings(final boolean forced, final FetchCallback callback) {
		synchronized(this) {
			if (forced) {
				if (this.settingsRequest != null) {
					this.settingsRequest.cancel();
					this.settingsRequest = null;
				}
				// Resetting to IDLE lets the forced call fall through to a new fetch; callbacks
				// queued for the cancelled request stay in pendingCallbacks, so the next
				// finishFetch answers them too.
				this.state = FetchState.IDLE;
			}
			
			if (this.state != FetchState.IDLE) {
				this.addPendingCallback(callback);
				return;
			}
			
			if (forced || this.profile == null) {
				this.addPendingCallback(callback);
				this.fetchUserSettings();
				return;
			}
		}
		
		NPLog.d("Fetching user settings - not forced and have local copy, not fetching");
		callback.onSuccess();
	}

	/**
	 * Refreshes only userDetails in the held profile. When no profile exists yet or a settings
	 * fetch was running, it restarts the full settings fetch instead, since the profile response
	 * is written into the existing profile object.
	 */
	public final void fetchUserProfile() {
		synchronized(this) {
			// Whichever kind of request is running is cancelled, so settingsRequest refers only to
			// the newest request.
			if (this.settingsRequest != null) {
				this.settingsRequest.cancel();
				this.settingsRequest = null;
			}
			
			// Adding null queues nothing; this method takes no callback, and its success is seen
			// only through the ProfileChangedEvent.
			this.addPendingCallback(null);
			if (this.state == FetchState.FETCHING_SETTINGS || this.profile == null) {
				this.fetchUserSettings();
				return;
			}
		
			NPLog.d("Fetching user profile");
			
			this.state = FetchState.FETCHING_PROFILE;
			this.settingsRequest = WebServiceProvider.getInstance().getCurrentUser(new ResponseCallback() {
				
				@Override
				public final void onFailure(final Throwable exception, final String response, final Integer errorCode) {
					settingsRequest = null;
					
					NPLog.e("Failed to fetch user profile: " + exception);
					finishFetch(false);
				}
				
				@Override
				public final void onSuccess(final JsonData data) {
					settingsRequest = null;
					
					try {
						final NPUserProfile.UserDetails userDetails = data.getObject("userDetails").getAs(NPUserProfile.UserDetails.class);
						NPLog.d("User profile fetched successfully");
						// Only userDetails is replaced; all other settings from the last full
						// fetch stay as they were.
						profile.userDetails = userDetails;
						finishFetch(true);
					} catch (JsonParseException exception) {
						NPLog.e("Failed to parse user profile: " + exception.getMessage());
						finishFetch(false);
					}
				}
			});
		}
	}
	
	/**
	 * details.gender must be non-null because its value is sent. On success, details itself is
	 * updated and becomes the stored userDetails when a profile is held.
	 */
	public final void updateUserProfile(final UserDetails details, final File profileImage, final PersonalImage personalImage, final ProfileUpdateCallback callback) {
		
		NPLog.d("Updating user profile");
		NPUserProfile profile = this.getUserProfile();
		// Captured before the request so the previous image URL can be restored when no new image
		// is sent or the response lacks one.
		String oldImageUrl  = (profile != null && profile.userDetails != null) ? profile.userDetails.imageUrl : null;
		String avatarId =  (personalImage == null) ? null : personalImage.getImageId();
		
		WebServiceProvider.getInstance().updateProfile(
				
				details.name,
				details.motto,
				details.birthday,
				details.gender.getValue(),
				details.city,
				details.countryCode,
				profileImage,
				avatarId, 
			new ResponseCallback() {

				@Override
				public final void onFailure(final Throwable exception, final String response, final Integer errorCode) {
					
					NPLog.e("User profile update failed");					
					if (callback != null) {
						callback.onFailure();
					}
				}

				@Override
				public final void onSuccess(final JsonData data) {

					NPLog.d("User profile updated successfully");
					
					// A chosen personal image wins with its own URL; otherwise an uploaded file
					// takes imageUrl from the response, falling back to the old URL; otherwise the
					// old URL is kept. Example: profileImage set, personalImage null and a
					// response without imageUrl gives oldImageUrl.
					if (personalImage == null && profileImage == null) {
						details.imageUrl = oldImageUrl;
						
					} else {
						if (personalImage != null) {
							details.imageUrl = personalImage.getImageUrl();	
							
						} else if (profileImage != null && data != null) {
							details.imageUrl =  data.getStringOrDefault("imageUrl", oldImageUrl);
							
						} else {
							details.imageUrl = oldImageUrl;
						}
					}
					
					// No profile is held after a sign-out or before the first fetch; the next fetch
					// brings the updated details.
					if (UserProfileManager.this.profile != null) {
						UserProfileManager.this.profile.userDetails = details;
					}
					if (callback != null) {					
						callback.onSuccess(details);
					}
					
					EventBus.getDefault().post(new ProfileChangedEvent());
				}
		});
	}

	/**
	 * Returns the held profile even while a fetch runs, with only a warning logged; the result can
	 * be null.
	 */
	public final NPUserProfile getUserProfile() {
		if (this.state != FetchState.IDLE) {
			NPLog.w("Get user profile while service is in progress, data might be not up to date.");
		}
		
		final NPUserProfile profile = this.profile;
		if (profile == null) {
			NPLog.e("Get user profile while there is no profile.");
		}
		
		return profile;
	}
	
	/**
	 * Independent of the cached profile and of state: parsed details go straight to the callback,
	 * which may be null.
	 */
	public final void fetchOpponentDetails(final String userId, final OpponentCallback callback) {
		NPLog.d("Fetching details for opponent " + userId);
		WebServiceProvider.getInstance().queryUser(userId, new ResponseCallback() {
			
			@Override
			public final void onSuccess(final JsonData data) {
				try {
					final UserDetails userDetails = data.getObject("userDetails").getAs(UserDetails.class);
					NPLog.d("Opponent details fetched successfully");
					if (callback != null ){
						callback.onSuccess(userDetails);
					}
				} catch (JsonParseException exception) {
					NPLog.e("Failed to parse opponent profile: " + exception.getMessage());
					
					if (callback != null) {
						callback.onFailure();	
					}
				}
			}

			@Override
			public final void onFailure(final Throwable exception, final String response, final Integer errorCode) {
				NPLog.e("Failed to fetch opponent details: " + exception);
				
				if (callback != null) {
					callback.onFailure();	
				}
			}
		});
	}
	
	/**
	 * This should only happen under a lock.
	 */
	private void fetchUserSettings() {
		NPLog.d("Fetching user settings");
		this.state = FetchState.FETCHING_SETTINGS;
		this.settingsRequest = WebServiceProvider.getInstance().getUserSettings(new ResponseCallback() {
			
			@Override
			public void onFailure(final Throwable exception, final String response, final Integer errorCode) {
				settingsRequest = null;
				
				NPLog.e("Failed to fetch user settings: " + exception);
				UserProfileManager.this.finishFetch(false);
			}
			
			@Override
			public void onSuccess(final JsonData data) {
				UserProfileManager.this.settingsRequest = null;
				
				try {
					// A successful parse replaces the whole profile object, so references taken
					// earlier from getUserProfile keep the old data; a failed parse leaves the
					// previous profile in place.
					final NPUserProfile profile = data.getAs(NPUserProfile.class);
					NPLog.d("User settings fetched successfully");
					UserProfileManager.this.profile = profile;
					UserProfileManager.this.finishFetch(true);
				} catch (JsonParseException exception) {
					NPLog.e("Failed to parse user settings: " + exception.getMessage());
					UserProfileManager.this.finishFetch(false);
				}
			}
		});		
	}

	/**
	 * This should only happen under a lock.
	 * 
	 * @param callback - the callback to add, store if fetching in progress. If callback is "null" then nothing will happen.
	 */
	private void addPendingCallback(final FetchCallback callback) {
		if (callback != null) {
			if (pendingCallbacks == null) {
				pendingCallbacks = new ArrayList<FetchCallback>();
			}
			
			pendingCallbacks.add(callback);
		}
	}
	
	private void finishFetch(final boolean success) {
		// If there is no logged in user, use the default user name
		if (!AccountManager.getInstance().isLoggedIn() && this.profile != null && this.profile.userDetails != null) {
			final Context context = AppContext.getInstance().getContext();
			final String nameKey = context.getResources().getString(R.string.np__string_service_default_user_name_key);
			this.profile.userDetails.name = StringService.getInstance().getString(nameKey);
		}
		
		List<FetchCallback> callbacks = null;
		
		// Take the pending callbacks and return to idle
		synchronized (this) {
			callbacks = this.pendingCallbacks;
			this.pendingCallbacks = null;
			this.state = FetchState.IDLE;
		}
		
		if (callbacks != null) {
			for (final FetchCallback cb : callbacks) {
				if (success) {
					cb.onSuccess();
				} else {
					cb.onFailure();
				}
			}
		}
		
		if (success) {
			// Fire a profile changed event
			EventBus.getDefault().post(new ProfileChangedEvent());
		}
	}
	
	/**
	 * On sign-out the in-flight request is cancelled and the profile dropped, so the next
	 * refreshSettings or fetchUserProfile fetches from scratch; other actions change nothing. The
	 * event's completion is signalled in every case.
	 */
	public final void onEvent(SessionEvent event) {
		if (event.getAction().equals(SessionEvent.ActionType.SignOut)) {
			synchronized (this) {
				if (this.settingsRequest != null) {
					this.settingsRequest.cancel();
					this.settingsRequest = null;
				}
			}

			this.state = FetchState.IDLE;
			this.profile = null;
		}
		
		event.getCompletion().complete();
	}
	
}
