package com.pelverix.android.ui;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;
import java.util.Map;

import com.pelverix.android.common.SdkConfig;
import com.pelverix.android.common.util.Reflect;
import com.pelverix.android.events.ResetPendingEvent;
import com.pelverix.android.events.SessionEvent;
import com.pelverix.android.events.StartRequestEvent;
import com.pelverix.android.open.NPLog;

/**
 * Single process-wide instance. initialize must run first; otherwise getInstance logs a warning
 * and returns null.
 */
public final class ScreenManager {

	private static ScreenManager sInstance = null;
	
	public interface StartAllowedListener {
		public void allowToStartApplication();
	}
	
	public interface CloseAllowedListener {
		public void allowToCloseApplication();
	}
	
	private final Context context;
	private int pendingCount;
	private int width;
	private int height;
	
	/**
	 * Initializes the screen manager.
	 * 
	 * @param context Application's context.
	 */
	public static void initialize(Context context) {
		// Later calls keep the first instance, so a different context passed afterwards is
		// ignored.
		if (sInstance != null) {
			return;
		}
		
		sInstance = new ScreenManager(context);
	}
	
	/**
	 * @return Return the single instance of the {@link ScreenManager}.
	 */
	public static ScreenManager getInstance() {
		if (sInstance == null) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + ScreenManager.class.getSimpleName() + " without initialize it first");
		}
		
		return sInstance;
	}
	
	private ScreenManager(Context context) {
		this.context = context;
		
		final WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = manager.getDefaultDisplay();
		
		// For compatibility
		if (SdkConfig.API_LEVEL >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Display.getSize is used from HONEYCOMB_MR2 on; older levels read getWidth and
			// getHeight. The size is read only here, at construction.
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}
	}
	
	/**
	 * Requests permission to start the application by posting a {@link StartRequestEvent}.
	 * 
	 * @param listener The {@link StartAllowedListener} instance that will be notified once all
	 * pending requests allowed the start.
	 */
	public final void requestStart(final StartAllowedListener listener) {
		// pendingCount is shared by requestStart and requestClose, so starting either request
		// overwrites the count of one still pending.
		pendingCount = countSubscribers(StartRequestEvent.class);
		
		final StartRequestEvent event = new StartRequestEvent(new StartRequestEvent.Listener() {
			
			@Override
			public final void onAllowed() {
				// The guard keeps the count from going below zero. Once it is zero, every further
				// onAllowed notifies the listener again.
				if (pendingCount > 0) {
					--pendingCount;
				}
				
				if (pendingCount == 0 && listener != null) {
					listener.allowToStartApplication();
				}
			}
		});
		
		// The event is posted only after pendingCount is set, so an onAllowed that arrives during
		// posting sees the new count. With no subscriber the start is allowed at once.
		if (pendingCount == 0 && listener != null) {
			listener.allowToStartApplication();
			return;
		}
		EventBus.getDefault().post(event);
	}
	
	/**
	 * Requests permission to close the application by posting a {@link SessionEvent}.
	 * 
	 * @param actionType The {@link SessionEvent.ActionType} to notify close with.
	 * @param listener The listener that will be notified once all pending requests allowed
	 * the application to close.
	 */
	public final void requestClose(SessionEvent.ActionType actionType, final CloseAllowedListener listener) {
		pendingCount = countSubscribers(SessionEvent.class);
		
		final SessionEvent event = new SessionEvent(actionType, new SessionEvent.CloseListener() {
			
			@Override
			public final void onAllowed() {
				if (pendingCount > 0) {
					--pendingCount;
				}
				
				if (pendingCount == 0 && listener != null) {
					listener.allowToCloseApplication();
				}
			}
		});
		
		if (pendingCount == 0 && listener != null) {
			listener.allowToCloseApplication();
			return;
		}
		EventBus.getDefault().post(event);
	}
	
	/**
	 * Posts a {@link ResetPendingEvent}.
	 */
	public static void resetPending() {
		EventBus.getDefault().post(new ResetPendingEvent());
	}
	
	/**
	 * @return The number of subscriptions registered on the default {@link EventBus} for the
	 * given event type, read from its private subscriptionsByEventType map; 0 when absent.
	 */
	private static int countSubscribers(Class<?> eventType) {
		final EventBus eventBus = EventBus.getDefault();
		// EventBus guards this map with its own monitor.
		synchronized (eventBus) {
			final Map<?, ?> subscriptionsByEventType = (Map<?, ?>) Reflect.getFieldValueIn(eventBus, "subscriptionsByEventType", EventBus.class);
			if (subscriptionsByEventType == null) {
				return 0;
			}
			
			final List<?> subscriptions = (List<?>) subscriptionsByEventType.get(eventType);
			return subscriptions != null ? subscriptions.size() : 0;
		}
	}
}
