/*
 * Keeps one process-wide manager that follows login and session events from the EventBus. It
 * starts the push service while the account has credentials and is logged in, and binds to the
 * service once the web service provider is ready. When the binding connects, a
 * ServiceListenerAdapter is registered, so pushes and badges reach the UI and the badge listener.
 * Binding needs both serviceStarted and serviceReady, so whichever of the login and ready events
 * comes second performs it; a session event unbinds and waits for the next ready event.
 */
package com.pelverix.android.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import de.greenrobot.event.EventBus;
import com.pelverix.android.NextpeerPushService;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.events.LoginStateEvent;
import com.pelverix.android.events.SessionEvent;
import com.pelverix.android.events.WebServiceProviderReadyEvent;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.open.NPLog;

import java.util.Map;

public class PushServiceManager {
	private static PushServiceManager instance = null;
	final Context context;
	private boolean serviceReady = false;
	private boolean serviceStarted = false;
	private boolean bound = false;
	PushBadgeListener badgeListener;

	public static interface PushBadgeListener{
		public void onMatchBadge();
		public void onBuddiesBadge();
		public void onMessagesBadge();
		public void onMoreBadge();
	}

	/**
	 * Only the first call creates the instance; the context of later calls is ignored.
	 */
	public static void init(Context context){
		if (instance != null){
			return;
		}
		instance = new PushServiceManager(context);
	}

	/**
	 * Before init this only warns and returns null.
	 */
	public static PushServiceManager getInstance() {
		if (instance == null){
			NPLog.warnToConsoleInAnyCase("Tried to access " + PushServiceManager.class.getSimpleName() + " without initialize it first");
		}

		return instance;
	}

	private PushServiceManager(Context context) {
		this.context = context;
		// From this point on, the EventBus calls the public onEvent methods below for each
		// matching event type.
		EventBus.getDefault().register(this);

		// An account that is already logged in starts the service at once; binding still waits for
		// the ready event.
		if (AccountManager.getInstance().hasCredentials() && AccountManager.getInstance().isLoggedIn()){
			startPushService(context);
		}
	}

    public final void setBadgeListener(final PushBadgeListener listener){
        this.badgeListener = listener;
    }

	private void startPushService(Context ctx){
		// The service receives the provider's current request parameter map in a new PushConfig.
		Map<String, Map<String, Object>> requestParams = WebServiceProvider.getInstance().getRequestParams();
	    PushConfig config = new PushConfig(requestParams);
		NextpeerPushService.startService(ctx, config);
		serviceStarted = true;
	}

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The binder must be the service's NPPushServiceBinder, or the cast throws. Each
			// connection registers a new adapter tied to this manager.
			NextpeerPushService.NPPushServiceBinder pushServiceBinder = (NextpeerPushService.NPPushServiceBinder) serviceBinder;
			pushServiceBinder.registerPushServiceListener(new ServiceListenerAdapter(PushServiceManager.this));
		}
	};
	
	private void bindPushService(){
		Intent serviceIntent = new Intent(context, NextpeerPushService.class);
		// bound holds bindService's result, so a failed bind is never unbound later.
		this.bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}

	public void onEvent(LoginStateEvent ev){
		// Each login event that finds the account logged in calls startService again, even when
		// the service already runs.
		if (AccountManager.getInstance().hasCredentials() && AccountManager.getInstance().isLoggedIn()){
			startPushService(context);
			// When the provider is not ready yet, the WebServiceProviderReadyEvent handler binds
			// later, because serviceStarted is now true.
			if (serviceReady) {
				bindPushService();
			}
		} else {
			// On logout the service is stopped and unbound, and both flags reset, so a later login
			// starts it again.
			NextpeerPushService.stopService(context);
			serviceStarted = false;
			// Only a successful bind is unbound, so logging out before binding does not call
			// unbindService.
			if (bound) {
				context.unbindService(connection);
			}
			bound = false;
		}
	}

	public void onEvent(WebServiceProviderReadyEvent event){
		serviceReady = true;
		// Binds only when the service has been started, which happens after a login.
		if (serviceStarted) bindPushService();
	}

	public void onEvent(final SessionEvent event){
		// The service keeps running; only the binding and the ready flag are cleared.
		if (bound){
			context.unbindService(connection);
			bound = false;
		}
		serviceReady = false;
		// The completion callback runs in every case, including when nothing was bound.
		event.getCompletionCallback().onCompleted();
	}
}
