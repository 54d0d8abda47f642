package com.pelverix.android.account;

import android.text.TextUtils;

import com.pelverix.android.common.SdkConfig;
import com.pelverix.android.common.SecurePreferences;
import com.pelverix.android.events.BuddiesRefreshEvent;
import com.pelverix.android.events.LoginStateEvent;
import com.pelverix.android.events.LogoutEvent;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.JsonParseException;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.open.NPLog;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for creating and maintaining user accounts.
 * 
 * The device registration handshake with the Nextpeer platform is performed by {@link #registerDevice}; when auto
 * registration is enabled, a user is registered once the device is awake.
 */
public final class AccountManager
{
	/**
	 * Callback interface to handle the result of {@link #registerDevice}
	 */
	public interface RegistrationListener
	{
		/**
		 * Executed by {@link #registerDevice} once the device registration handshake is completed with the Nextpeer
		 * platform.
		 *
		 * @param success indicates if the registration process succeeded or not
		 */
		public void onRegistrationCompleted(boolean success);
	}

	private static AccountManager instance = null;

	/**
	 * Initializes the singleton account manager.
	 * The {@link AccountManager} reads the SDK config and the secure preferences on creation, so these need to be
	 * available first.
	 */
	public final static void init()
	{
		// Repeated calls keep the first instance.
		if (AccountManager.instance != null) {
			return;
		}
		
		AccountManager.instance = new AccountManager();
	}
	
	/**
	 * Returns a singleton instance of this class.
	 *
	 * @return instance
	 */
	public final static AccountManager getInstance()
	{
		// Before init this only logs and then returns null.
		if (AccountManager.instance == null) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + AccountManager.class.getSimpleName() +
				" without initialize it first");
		}
		
		return AccountManager.instance;
	}

	private final int maxRetries = 3;
	/**
	 * Retry delay grows linearly with retryCount. The first failure waits 1000 ms and the second
	 * 2000 ms. The third failure reaches maxRetries and fails registration.
	 */
	private final int retryDelayMillis = 1 * 1000;// => 1 sec

	private int retryCount = 0;
	private volatile boolean awaking = false;
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private Future<Object> retryTask = null;
	private boolean performAutoRegister = false;
	private volatile boolean registering = false;
	private RegistrationListener registrationListener = null;
	
	private String deviceId = null;
	private String userId = null;
	private String sessionToken = null;
	private String gpuBlacklist = null;

	private AccountManager()
	{
		final String lastApiUrl = SecurePreferences.getInstance().getLastApiUrl();
		final String currentEnv = SdkConfig.getApiUrl();
		// On first run lastApiUrl is null and nothing is cleared.
		if ((lastApiUrl != null) && !lastApiUrl.equalsIgnoreCase(currentEnv))
		{
			// environment changed - reset deviceId - this will make the SDK request for a new one (cleanup -
			// will also reset any credentials that we have)
			storeDeviceId(null);
			// storeDeviceId(null) already clears credentials; this also resets the authenticated
			// flag.
			clearCredentials();
		}
		// store the current environment
		SecurePreferences.getInstance().setLastApiUrl(currentEnv);
		
		// deviceId and the credential fields are still null here, so this first call always goes
		// down the awake path.
		this.registerDevice(null);
	}
	
	/**
	 * Initiates the device registration handshake with the Nextpeer platform. In case any credentials exist, the
	 * handshake will do nothing.
	 *
	 * @param callback will be executed once the handshake process will complete
	 */
	public final void registerDevice(final RegistrationListener callback)
	{
		boolean hasDeviceId;
		boolean doAwake = false;
		boolean doRegister = false;
		boolean alreadyRegistered = false;
		
		synchronized (this)
		{
			// A new callback replaces any stored listener. Setting retryCount to the maximum makes
			// a failed awake report failure at once instead of retrying.
			if (callback != null)
			{
				// explicit request - force auto registration and don't retry a failed awake
				this.registrationListener = callback;
				
				this.performAutoRegister = true;
				
				this.retryCount = this.maxRetries;
			}
			
			hasDeviceId = !TextUtils.isEmpty(deviceId);
			
			// Existing credentials win: the stored listener is dropped and only the passed
			// callback is told, at the end.
			if (hasCredentials()) {
				this.registrationListener = null;
				alreadyRegistered = true;
			}
			else if (this.registering) {
				// A registration is in flight: the stored listener gets its result from
				// registerUser.
				return;
			}
			else if (hasDeviceId)
			{
				if (this.performAutoRegister)
				{
					doRegister = true;
					
					this.registering = true;
				}
			}
			else
			{
				if (this.awaking) {
					// An awake is in flight: the stored listener gets its result from that awake.
					return;
				}
				
				this.awaking = true;
				
				doAwake = true;
			}
		}
		
		// Network calls and listener callbacks run outside the lock.
		if (doAwake)
		{
			synchronized (this)
			{
				// cancel(false) does not interrupt a retry that is already running.
				if (this.retryTask != null)
				{
					// stop the current task (if any)
					this.retryTask.cancel(false);
					this.retryTask = null;
				}
			}
			
			// Counts awake attempts; scheduleAwakeRetry multiplies the delay by it.
			this.retryCount++;
			
			final AccountManager self = this;
			WebServiceProvider.getInstance().sendDeviceAwake(new ResponseCallback()
			{
				@Override
				public final void onSuccess(JsonData data)
				{
					NPLog.d("device/awake completed successfully");
					
					final String _deviceId = data.getStringOrDefault("deviceId", null);
					// A missing deviceId fails at once without any retry.
					if (TextUtils.isEmpty(_deviceId))
					{
						// this is unexpected - notify failure
						NPLog.e("device/awake didn't return deviceId");
						failRegistration();
					}
					else
					{
						boolean doRegister = false;
						boolean alreadyRegistered = false;
						RegistrationListener listener = null;
						
						synchronized (self)
						{
							self.awaking = false;
							
							self.gpuBlacklist = data.getStringOrDefault("gpuBlacklist", null);
							
							// The server flag is read only when auto registration was not already
							// forced. A missing key defaults to 1, which means enabled.
							if (!performAutoRegister) {
								performAutoRegister = data.getInt("performAutoRegister", 1) != 0;
							}
							
							// Must come before the credentials are loaded, because a changed
							// deviceId clears the stored credentials.
							self.storeDeviceId(_deviceId);
							
							// update credentials without auto registration
							self.userId = SecurePreferences.getInstance().getUserId();
							self.sessionToken = SecurePreferences.getInstance().getSessionToken();
							
							if (self.hasCredentials()) {
								alreadyRegistered = true;
								listener = self.registrationListener;
								self.registrationListener = null;
							}
							else if (performAutoRegister)
							{
								doRegister = true;
								self.registering = true;
							}
						}
						
						if (doRegister) {
							registerUser();
						} else if (alreadyRegistered) {
							if (listener != null) {
								listener.onRegistrationCompleted(true);
							}
							EventBus.getDefault().post(new LoginStateEvent());
						}
					}
				}
				
				@Override
				public final void onFailure(Throwable error, String content, Integer errorCode)
				{
					NPLog.e("device/awake failed, error is: " + error);
					
					// Retries only while fewer than maxRetries (3) attempts have been made.
					if (retryCount < maxRetries) {
						scheduleAwakeRetry();
					} else {
						failRegistration();
					}
				}
			});
		}
		else if (doRegister)
		{
			registerUser();
		}
		else if (alreadyRegistered && (callback != null))
		{
			callback.onRegistrationCompleted(true);
		}
	}
	
	/**
	 * Clears awaking so the scheduled registerDevice call can start a new awake.
	 */
	public final void scheduleAwakeRetry()
	{
		synchronized (this)
		{
			awaking = false;
		}
		
		Callable<Object> task = new Callable<Object>()
		{
			@Override
			public final Object call()
			{
				synchronized (AccountManager.this)
				{
					// Cleared before re-entering registerDevice so that call does not cancel this
					// task.
					AccountManager.this.retryTask = null;
				}
				
				AccountManager.this.registerDevice(null);
				return null;
			}
		};
		
		// For example, retryCount 2 gives 1000 * 2 = 2000 ms.
		retryTask = scheduler.schedule(task, retryDelayMillis * retryCount, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Notifies the pending listener once with false and clears it. The registering flag is left
	 * alone.
	 */
	private void failRegistration()
	{
		RegistrationListener listener;
		synchronized (this)
		{
			awaking = false;
			listener = registrationListener;
			registrationListener = null;
		}
		
		if (listener != null) {
			listener.onRegistrationCompleted(false);
		}
	}
	
	private void registerUser()
	{
		final AccountManager self = this;
		WebServiceProvider.getInstance().registerUser(new ResponseCallback()
		{
			@Override
			public final void onSuccess(JsonData data)
			{
				NPLog.d("user/register completed successfully");
				
				final String _userId = data.getStringOrDefault("userId", null);
				final String _token = data.getStringOrDefault("sessionToken", null);
				
				// Both values must be non-empty, or nothing is stored and the listener gets false.
				if (TextUtils.isEmpty(_userId) || TextUtils.isEmpty(_token))
				{
					// this is unexpected - notify failure
					NPLog.e("user/register didn't return userId or sessionToken");
					failUserRegistration();
				}
				else
				{
					RegistrationListener listener;
					synchronized (self)
					{
						// registering is cleared together with storing credentials, under the same
						// lock. A concurrent registerDevice then sees credentials and does not
						// register again.
						self.registering = false;
						self.storeCredentials(_userId, _token);
						
						listener = self.registrationListener;
						self.registrationListener = null;
					}
					if (listener != null) {
						listener.onRegistrationCompleted(true);
					}
					EventBus.getDefault().post(new LoginStateEvent());
				}
			}
			
			@Override
			public final void onFailure(Throwable error, String content, Integer errorCode)
			{
				NPLog.e("user/register failed, error is: " + error);
				
				failUserRegistration();
			}
		});
	}
	
	private void failUserRegistration()
	{
		RegistrationListener listener;
		synchronized (AccountManager.this)
		{
			// Clears registering so a later registerDevice can try again.
			registering = false;
			listener = registrationListener;
			registrationListener = null;
		}
		
		if (listener != null) {
			listener.onRegistrationCompleted(false);
		}
	}

	/**
	 * Indicates whether the user has credentials or not.
	 *
	 * @return <code>true</code> if the user has credentials, <code>false</code> otherwise
	 */
	public final boolean hasCredentials()
	{
		// Reads only the in-memory fields, not preferences.
		return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(sessionToken);
	}

	/**
	 * Indicates whether the user is logged in to the Nextpeer platform.
	 *
	 * @return <code>true</code> if the user is logged in to the platform, <code>false</code> otherwise
	 */
	public final static boolean isLoggedIn()
	{
		// Reads the authenticated flag, which is separate from hasCredentials. Device registration
		// stores credentials without setting it; sign-in and sign-up set it to true.
		if (SecurePreferences.getInstance() == null) {
			return false;
		}
		
		return SecurePreferences.getInstance().isAuthenticated();
	}
	
	/**
	 * Returns the GPU blacklist received on device awake
	 * 
	 * @return the blacklist, or null if none
	 */
	public final String getGpuBlacklist()
	{
		return gpuBlacklist;
	}
	
	/**
	 * Returns the user ID
	 * @return the user ID, or null if none
	 */
	public final String getUserId()
	{
		return userId;
	}
	
	/**
	 * Callback interface to handle the result of {@link #signIn}
	 */
	public interface SignInCallback
	{
		/**
		 * Executed when the sign-in was successful
		 */
		public void onSuccess();

		/**
		 * Executed when the sign-in has failed
		 * 
		 * @param userMessage text with the user friendly info regarding the failure
		 */
		public void onFailure(String userMessage);
	}

	/**
	 * Sign-in an existing registered user to the nextpeer server
	 * @param userId - username of the user
	 * @param password - the password to use
	 * @param callback -will be notified upon the result of the request
	 */
	public final void signIn(final String userId, String password, final SignInCallback callback)
	{		
		WebServiceProvider.getInstance().signIn(userId, password, new ResponseCallback()
		{
			@Override
			public final void onSuccess(JsonData data)
			{
				NPLog.i("Sign in succeeded.");
				try
				{
					// If either field is missing, control goes to the catch block. The callback
					// then gets onFailure(null) and nothing is stored.
					final String _userId = data.getString("userId");
					final String _token = data.getString("sessionToken");
					
					storeCredentials(_userId, _token);
					
					SecurePreferences.getInstance().setAuthenticated(true);

					EventBus.getDefault().post(new BuddiesRefreshEvent());
					EventBus.getDefault().post(new LoginStateEvent());
					
					if(callback != null){
						callback.onSuccess();
					}
					
				}
				catch (JsonParseException e)
				{
					NPLog.e("Sign in succedded, but failed on parse response -  "+ e.getMessage());
					if(callback != null) {
						callback.onFailure(null);
					}
					
					return;
				}
			}
			@Override
			public final void onAuthorizationFailure(Throwable error, String content, Integer errorCode)
			{
				// Authorization failures are reported the same way as other failures.
				onFailure(error, content, errorCode);
			}
			@Override
			public final void onFailure(Throwable error, String content, Integer errorCode)
			{
				NPLog.e("Sign in Failed, "+ error.getMessage());
				if(callback != null){
					callback.onFailure(content);
				}
			}
		});
	}
	
	/**
	 * Callback interface to handle the result of {@link #signUp}
	 */
	public interface SignUpCallback
	{
		/**
		 * Executed by {@link #signUp} if it succeeds
		 */
		public void onSuccess();

		/**
		 * Executed by {@link #signUp} if it fails
		 * @param userMessage - the error message
		 * @param errorCode - the error code of the server's answer
		 */
		public void onFailure(String userMessage, Integer errorCode);
	}
	
	/**
	 * Signs-up a new user defined by username and password
	 * @param username The desired username
	 * @param password The user password
	 * @param callback -Callback interface to handle the result of {@link #signUp}
	 */
	public final void signUp(String username, String password, final SignUpCallback callback)		
	{	
		WebServiceProvider.getInstance().signUp(username, password, new ResponseCallback()
		{
			@Override
			public final void onSuccess(JsonData data)
			{
				NPLog.d("Signup succeeded.");
				
				// Only the authenticated flag is set here; no user ID or token is read from the
				// response.
				SecurePreferences.getInstance().setAuthenticated(true);

				EventBus.getDefault().post(new BuddiesRefreshEvent());
				EventBus.getDefault().post(new LoginStateEvent());

				if(callback != null){
					callback.onSuccess();
				}
			}
			@Override
			public final void onFailure(Throwable error, String content, Integer errorCode)
			{
				NPLog.e("Signup Failed, " + error.getMessage());
				if(callback !=null){
					callback.onFailure(content, errorCode);
				}
			}
		});
		
		
	}
	
	/**
	 * Callback interface to handle the result of {@link #signOut}
	 */
	public interface SignOutCallback
	{
		/**
		 * Executed by {@link #signOut} once the local credentials were cleared
		 */
		public void onSuccess();
	}
	
	/**
	 * Sign out user and clear user information from the device
	 * 
	 * @param callback The callback interface - this will be called ONLY after the credentials were cleared locally (even if
	 * the
	 * sign out request failed).
	 */
	public final void signOut(final SignOutCallback callback)
	{		
		WebServiceProvider.getInstance().signOut(new ResponseCallback()
		{
			@Override
			public final void onSuccess(JsonData data)
			{
				NPLog.d("Sign out request succeeded.");				
				finish();
			}
			@Override
			public final void onFailure(Throwable error, String content, Integer errorCode)
			{
				NPLog.e("Sign out request failed: " + error);
				
				finish();
			}
			
			// Runs on both outcomes, so local credentials are always cleared. The callback is
			// called before the events are posted.
			private void finish()
			{
				NPLog.d("Sign out - purging local credentials.");
				clearCredentials();
				
				if (callback != null) {
					callback.onSuccess();
				}
				EventBus.getDefault().post(new LogoutEvent());
				EventBus.getDefault().post(new LoginStateEvent());
			}
		});
	}
	
	/**
	 * Interface that can be used by callers of {@link #resetPassword} to be notified of success/failure of the call
	 */
	public interface PasswordResetCallback
	{
		/**
		 * Executed by {@link #resetPassword} on success
		 */
		public void onSuccess();

		/**
		 * Executed by {@link #resetPassword} on failure
		 * @param userMessage - The error message associated with the error
		 */
		public void onFailure(String userMessage);
	}
	
	/**
	 * Method that requests a password reset for the specified username. The callback will provide the result.
	 * 
	 * @param username - The username of the user to send the reset token for
	 * @param callback - The callback interface
	 */
	public final void resetPassword(final String username, final PasswordResetCallback callback)		
	{
		WebServiceProvider.getInstance().resetPassword(username, new ResponseCallback()
		{
			@Override
			public final void onSuccess(JsonData data)
			{
				NPLog.d("password reset.");
				if(callback != null){
					callback.onSuccess();
				}
			}
			@Override
			public final void onFailure(Throwable error, String content, Integer errorCode)
			{
				NPLog.e("password reset failed.");
				if(callback != null){
					callback.onFailure(content);
				}
			}
		});
	}
	
	private void storeDeviceId(String id)
	{
		final String storedDeviceId = SecurePreferences.getInstance().getStoredDeviceId();
		// A null id, or an id that differs from a stored one, clears credentials. When nothing was
		// stored before, the credentials are kept.
		if ((id == null) || ((storedDeviceId != null) && !storedDeviceId.equals(id)))
		{
			// if the new deviceId is missing, or differs from the stored one -> clear the user credentials
			clearCredentials();
		}

		// and then store the deviceID
		deviceId = id;
		SecurePreferences.getInstance().setStoredDeviceId(deviceId);
	}
	
	private void storeCredentials(String userId, String token)
	{
		// Writes both memory and preferences; passing nulls clears both.
		this.userId = userId;
		this.sessionToken = token;
	
		SecurePreferences.getInstance().setUserId(userId);
		SecurePreferences.getInstance().setSessionToken(token);
	}
	
	private void clearCredentials()
	{
		storeCredentials(null, null);
		
		// Also resets the authenticated flag, so isLoggedIn returns false.
		SecurePreferences.getInstance().setAuthenticated(false);
	}
}
