/*
 * Runs an Android service that keeps a push connection open and turns incoming push JSON into
 * badge or notification callbacks. Callers use the static startService and stopService helpers,
 * which send START or STOP intents. onStartCommand hands each intent to a background task, which
 * calls the synchronized startPushService or stopPushService. Settings travel as Gson JSON, both
 * in the intent extra and in private SharedPreferences, so a restart without the extra can reload
 * them. The push client reports back through pushListener, which parses messages, forwards them to
 * the current listener, counts failures per target against the retry limit, and after a lost
 * connection waits for the network before starting again.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import bolts.Task;
import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.SdkConfig;
import com.pelverix.android.common.util.FeedbackMailer;
import com.pelverix.android.common.util.NetworkUtils;
import com.pelverix.android.open.NPGsonSerializable;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.push.MapParameterGenerator;
import com.pelverix.android.push.PushClient;
import com.pelverix.android.push.PushConfig;
import com.pelverix.android.push.PushConnectionManager;
import com.pelverix.android.push.PushReceiverListener;
import com.pelverix.android.push.messages.NPPushMessageType;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@SuppressLint("Registered")
public final class NextpeerPushService extends Service {
	
	public interface PushServiceListener {
		public void onBadgeReceived(NPPushServiceBadgeType badge);
		public void onPushReceived(Context context, NPPushMessageType type, String msg);
	}
	
	/**
	 * Badge kinds, which Gson reads and writes as the strings "0" to "3". valueOf(int) maps the
	 * same numbers, so 2 gives Messages, and any other value gives null.
	 */
	public enum NPPushServiceBadgeType {
		
		@SerializedName("0")
		Match, 
		
		@SerializedName("1")
		Buddies,
		
		@SerializedName("2")
		Messages,
		
		@SerializedName("3")
		More;
		
		/**
		 * Overloads the generated valueOf(String). The message handler uses it for badgeType
		 * values after parsing them as integers.
		 */
		public static NPPushServiceBadgeType valueOf(final int intValue) {
			switch(intValue) {
			case 0:
				return Match;
			case 1:
				return Buddies;
			case 2:
				return Messages;
			case 3:
				return More;
			default:
				return null;
			}
		}
	}
	
	private enum Action {
		START,
		STOP,
		UNKNOWN;
		
		/**
		 * A null action stays null. An exact constant name such as "START" gives that constant.
		 * Anything else, including "start" in lower case, gives UNKNOWN, because Action.valueOf
		 * throws IllegalArgumentException for it.
		 */
		public static Action getByName(final String actionName) {
			if (actionName == null) {
				return null;
			}
			
			try {
				return Action.valueOf(actionName);
			} 
			catch(final IllegalArgumentException e) {
				return UNKNOWN;
			}
		}
		
		
	}
	
	private final static String PREFERENCES_NAME = "NP_PUSH_SERVICE_PREFERENCES";
	
	/**
	 * Preference key for the JSON of the last settings passed to startPushService.
	 */
	private final static String PREFERENCES_KEY_SETTINGS = "PREFERENCES_KEY_SETTINGS";
	
	/**
	 * Intent extra key that carries the serialized settings from startService to onStartCommand.
	 */
	private final static String BUNDLE_KEY_SETTINGS = "BUNDLE_KEY_SETTINGS";
	
	private final IBinder binder = new NPPushServiceBinder();
	
	/**
	 * Receives parsed pushes. The binder sets it, and it is replaced by a PushReceiverListener on
	 * unbind, or at start when it is null.
	 */
	private PushServiceListener listener;
	
	private SharedPreferences preferences;
	
	private PushClient pushClient;
	
	/**
	 * Settings from the last successful start. The failure callbacks read the retry limit and poll
	 * interval from it.
	 */
	private PushConfig settings;
	
	/**
	 * Failures per target since the last start. startPushService resets it to zero, and the
	 * failure callbacks compare it with getRetryLimit. It is volatile because the client callbacks
	 * and the start task may run on different threads.
	 */
	private volatile int gameFailureCount;
	
	private volatile int userFailureCount;
	
	/**
	 * Serializes the settings into the extra so the service can rebuild them. With null settings,
	 * START is sent without the extra, and the service falls back to the saved copy.
	 */
	public static void startService(final Context context, final PushConfig settingsToSave) {
		
		final Intent startIntent = new Intent(context, NextpeerPushService.class);
		startIntent.setAction(Action.START.name());
		if (settingsToSave != null) {
			final String serializedSettings = NextpeerPushService.serializeSettings(settingsToSave);
			startIntent.putExtra(NextpeerPushService.BUNDLE_KEY_SETTINGS, serializedSettings);
		}
		
		context.startService(startIntent);
	}
	
	/**
	 * STOP is sent through startService as well, so it reaches onStartCommand and its background
	 * task rather than ending the service directly.
	 */
	public static void stopService(final Context context) {
		
		final Intent startIntent = new Intent(context, NextpeerPushService.class);
		startIntent.setAction(Action.STOP.name());
		
		context.startService(startIntent);
	}
	
	@Override
	public final void onCreate() {
		
		super.onCreate();
		
		this.preferences = this.getSharedPreferences(NextpeerPushService.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public final int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		final Action action = Action.getByName(intent.getAction());
		// Runs on the Bolts background executor so onStartCommand returns at once. Exceptions
		// thrown inside are captured by the returned Task, which is not read here.
		Task.call(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				
				switch(action) {
				case START:
					final PushConfig settings;
					if (intent != null && intent.hasExtra(NextpeerPushService.BUNDLE_KEY_SETTINGS)) {
						final String serializedSettings = intent.getStringExtra(NextpeerPushService.BUNDLE_KEY_SETTINGS);
						settings = NextpeerPushService.parseSettings(serializedSettings);
					} 
					else {
						settings = null;
					}
					
					NextpeerPushService.this.startPushService(settings);
					break;
				case STOP:
					NextpeerPushService.this.stopPushService(true);
					break;
				default:
					NPLog.i("Starting PushService with no action\n Probably from a crash");
				}
				
				return null;
			}
			
		}, Task.BACKGROUND_EXECUTOR);
		
		// Asks the system to redeliver the last intent if the process is killed, so a START is
		// replayed with its settings extra.
		return Service.START_REDELIVER_INTENT;
	}
	
	/**
	 * Passing true erases the saved settings, so a later START without an extra finds nothing and
	 * does not start. stopSelf is called only when a client exists and reports that it is running.
	 */
	private synchronized void stopPushService(final boolean clearCachedSettings) {
		
		NPLog.d("stop push service");
		if (clearCachedSettings) {
			this.preferences.edit().clear().apply();
		}
		
		if (this.pushClient != null && this.pushClient.isRunning()) {
			this.pushClient.stop();
			
			this.stopSelf();
		}
	}
	
	@Override
	public final IBinder onBind(Intent intent) {
		
		return this.binder;
	}
	
	@Override
	public final boolean onUnbind(Intent intent) {
		
		/*
		 * Set a default listener when the client unbinds
		 */
		this.listener = new PushReceiverListener();
		
		return super.onUnbind(intent);
	}
	
	/**
	 * Explicit settings are saved and then used. Without them, the saved copy is loaded, and if
	 * neither exists it returns without starting. The client is built once and reused on later
	 * starts, so new max-retry or expiry values do not reach an existing client.
	 */
	private synchronized void startPushService(final PushConfig settingsToSave) {
	    NPLog.d("start push service");
		
		final PushConfig settings;
		if (settingsToSave != null) {
			/*
			 * Saving the settings so they can be loaded when the service is restarted without them.
			 */
			final String serializedSettings = NextpeerPushService.serializeSettings(settingsToSave);
			this.preferences.edit().putString(NextpeerPushService.PREFERENCES_KEY_SETTINGS, serializedSettings).apply();
			settings = settingsToSave;
		} 
		else {
			settings = this.loadSettings();
		}
		
		if (settings == null) {
			NPLog.i("Can't start push service - no settings");
			return;
		}
		
		this.settings = settings;
		
		if (this.pushClient == null) {
			this.pushClient = new PushConnectionManager(SdkConfig.getCainUrl(), this.settings.getMaxRetries(), this.settings.getExpirySeconds(), this.pushListener);
		}
		
		if (this.pushClient == null) {
			NPLog.e("Can't start push service - Can't create push client.");
		}
		
		if (this.listener == null) {
			this.listener = new PushReceiverListener();
		}
		
		// Gives each start a full retry budget. For example, with a retry limit of 3, the third
		// GAME failure after this point stops the service.
		this.gameFailureCount = 0;
		this.userFailureCount = 0;
		
		// Start parameters come from the settings read back from preferences. After a save, these
		// hold the same JSON as settingsToSave.
		final PushConfig currentSettings = this.loadSettings();
		final MapParameterGenerator params = currentSettings != null ? new MapParameterGenerator(currentSettings.getParams()) : null;
		
		if (params == null) {
			NPLog.e("Push service - Can't generate web request parametes");
			return;
		}
		
		this.pushClient.start(params);
	}
	
	/**
	 * Returns null when no settings have been saved, for example after a stop that cleared them.
	 */
	private PushConfig loadSettings() {
		
		final String serializedSettings = this.preferences.getString(NextpeerPushService.PREFERENCES_KEY_SETTINGS, null);
		if (serializedSettings != null) {
			return NextpeerPushService.parseSettings(serializedSettings);
		}
		
		return null;
	}
	
	/**
	 * Gson round trip with parseSettings. A null input gives a null output.
	 */
	private static String serializeSettings(final PushConfig settings) {
		
		if (settings != null) {
			final Gson gson = new Gson();
			return gson.toJson(settings, new TypeToken<PushConfig>() {}.getType());
		}
		
		return null;
	}
	
	private static PushConfig parseSettings(final String settings) {
		
		PushConfig parsedSettings = null;
		if (settings != null) {
			final Gson gson = new Gson();
			parsedSettings = gson.fromJson(settings, new TypeToken<PushConfig>() {}.getType());
		}
		
		return parsedSettings;
	}
	
	
	/**
	 * Returned by onBind for every binding. A bound client uses it to install its own listener in
	 * place of the default one.
	 */
	public class NPPushServiceBinder extends Binder {
		
		public void registerPushServiceListener(final PushServiceListener listener) {
			
			NextpeerPushService.this.listener = listener;
		}
	}
	
	/**
	 * Callbacks from the push client. They parse messages and decide when the service stops or
	 * restarts.
	 */
	private final PushClient.PushEventListener pushListener = new PushClient.PushEventListener() {

		@Override
		public void onPushMessageReceived(final String fullPushString) {
			
			NPLog.d("onPushMessageReceived with details: " + fullPushString);
			
			// Reads the field once, so a listener swap during unbind cannot split the handling of
			// one message between two listeners.
			final PushServiceListener strongListener = NextpeerPushService.this.listener;
			
			if (strongListener == null) {
				NPLog.e("Push service has no listener, ignoring message");
				FeedbackMailer.sendFeedback(NextpeerPushService.this);
				NextpeerPushService.this.stopPushService(true);
				return;
			}
			
			final Gson gson = new Gson();
			
			// The top-level "type" is "0" for a badge and "1" for a notification. For example,
			// {"type":"0","badgeType":"1"} calls onBadgeReceived with Buddies. An unrecognized
			// type gives null and the message is dropped.
			final Map<String, JsonElement> messageElements = gson.fromJson(fullPushString, new TypeToken<Map<String, JsonElement>>() {}.getType());
			final JsonElement typeElement = messageElements.get("type");
			final NPPushMessageReceivedType receivedType = gson.fromJson(typeElement, NPPushMessageReceivedType.class);
			
			if (receivedType != null) {
				switch(receivedType) {
				case Badge:
					final NPPushServiceBadgeType badgeType = NPPushServiceBadgeType.valueOf(Integer.valueOf(messageElements.get("badgeType").getAsString()).intValue());
					strongListener.onBadgeReceived(badgeType);
					break;
				default:
					
					Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED");
					
					// Notifications carry a "push" object with "messageType" and "message". Known
					// types each log their own analytics event before the message is forwarded
					// with this service as the context.
					final com.google.gson.JsonObject pushElement = messageElements.get("push").getAsJsonObject();
					final NPPushMessageType type = NPPushMessageType.fromString(pushElement.get("messageType").getAsString());
					
					switch(type) {
						case TEST_DEVICE_TOKEN:
						Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_TEST_DEVICE_TOKEN");
						break;
						case BUDDY_REQUEST:
						Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_BUDDY_REQUEST");
						break;
						case BUDDY_REQUEST_APPROVED:
						Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_BUDDY_REQUEST_APPROVED");
						break;
						case CHALLENGE_INVITE:
						Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_CHALLENGE_INVITE");
						break;
						case CHALLENGE_OVER:
						Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_CHALLENGE_OVER");
						break;
						default:
						// Do nothing...
						break;
					}
					
					final String message = pushElement.get("message").getAsString();
					strongListener.onPushReceived(NextpeerPushService.this, type, message);
					break;
				}
			}
		}

		@Override
		public void onAuthorizationFailed() {
			
			NPLog.e("Push service authorization failed");
			// Erases the saved settings, so the service does not start again until it gets new
			// settings.
			NextpeerPushService.this.preferences.edit().clear().apply();	
			NextpeerPushService.this.stopPushService(true);
		}

		@Override
		public void onRequestFailed(
				final PushClient.FetchErrorType errorType, final PushClient.FetchTarget target) {
			
			NPLog.e("Push service request failed, error type - "+errorType.name());

			if (target.equals(PushClient.FetchTarget.GAME)) {
				NextpeerPushService.this.gameFailureCount++;
			} 
			else if (target.equals(PushClient.FetchTarget.USER)) {
				NextpeerPushService.this.userFailureCount++;
			}
			
			// Either target reaching the limit is enough. The settings are cleared, so no
			// automatic restart follows.
			if (NextpeerPushService.this.gameFailureCount >= NextpeerPushService.this.settings.getRetryLimit() || 
					NextpeerPushService.this.userFailureCount >= NextpeerPushService.this.settings.getRetryLimit()) {
				NextpeerPushService.this.stopPushService(true);
			}
		}

		@Override
		public void onConnectionFailed(final PushClient.FetchTarget target) {
			
			NPLog.e("Push service connection failed");
			
			if (target.equals(PushClient.FetchTarget.GAME)) {
				NextpeerPushService.this.gameFailureCount++;
			} 
			else if (target.equals(PushClient.FetchTarget.USER)) {
				NextpeerPushService.this.userFailureCount++;
			}
			
			// Also stops while the device is offline, even below the limit. The settings are kept
			// (false here), so startPushService(null) below can reload them once the network
			// returns and the counters reset.
			if (!NetworkUtils.isConnected(NextpeerPushService.this) || NextpeerPushService.this.gameFailureCount >= NextpeerPushService.this.settings.getRetryLimit() || 
					NextpeerPushService.this.userFailureCount >= NextpeerPushService.this.settings.getRetryLimit()) {
				NextpeerPushService.this.stopPushService(false);
				
				/*
				 * Poll the connection state and wait until it gets back to normal
				 */
				while (!NetworkUtils.isConnected(NextpeerPushService.this)) {
					// This blocks the calling thread, sleeping getPollIntervalSeconds between
					// checks. An interrupt ends the wait, keeps the thread's interrupt and starts
					// nothing.
					try {
						Thread.sleep(TimeUnit.SECONDS.toMillis(NextpeerPushService.this.settings.getPollIntervalSeconds()));
					} 
					catch(final InterruptedException e) {
						NPLog.e("onConnectionFailed - interrupted during thread sleep while polling connection state");
						Thread.currentThread().interrupt();
						return;
					}
				}
				
				/*
				 * Connection state is back to normal - retry...
				 */
				NextpeerPushService.this.startPushService(null);
			}
		}
		
	};
	
	/**
	 * Values of the top-level "type" field of a push message, as Gson reads them.
	 */
	private enum NPPushMessageReceivedType implements NPGsonSerializable {
		@SerializedName("0")
		Badge,
		
		@SerializedName("1")
		PushNotification;
	}
}
