package com.pelverix.android.http;

import android.content.Context;

import bolts.Task;
import com.pelverix.android.common.util.Reflect;
import com.pelverix.android.open.NPLog;

import java.util.concurrent.Callable;

/**
 * Provides advertising IDs in a non-blocking way using an async callback.
 */
final class AdvertisingIdProvider {
	
	public interface AdvertisingIdCallback {
		public void onResult(String advertisingId);
	}
	
	/**
	 * The class names are kept as strings and resolved by reflection, so this compiles and runs
	 * without the Play Services library. If a class is missing, the result is a null id.
	 */
	private static String playServicesUtilClassName = "com.google.android.gms.common.GooglePlayServicesUtil";
	private static String adIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
	
	/**
	 * Tells whether Play Services is enabled and prepared to operate.
	 * 
	 * Uses reflection to look up Google's classes.
	 */
	private static boolean isPlayServicesAvailable(final Context context) {
		try {
			// Only the id client class is checked here. If just the util class is missing,
			// Class.forName throws and the catch returns false.
			if (!Reflect.classExists(adIdClientClassName)) {
				return false;
			}
			Object result = new Reflect.MethodInvoker(null, "isGooglePlayServicesAvailable")
					.setStaticClass(Class.forName(playServicesUtilClassName))
					.addParam(Context.class, context)
					.invoke();
			// 0 means the services are available
			return result != null && (Integer)result == 0;
		} catch (Exception e) {
			NPLog.e("Could not extract the google play services client id with error" + e);
			return false;
		}
	}
	
	/**
	 * Reads the id from the advertising id info object, or null on failure.
	 */
	private static String getAdvertisingId(final Object playServicesInfo) { 
		try {
			Object adId = new Reflect.MethodInvoker(playServicesInfo, "getId").invoke();
			// A result that is not a String throws ClassCastException, which is caught, so the
			// method returns null.
			return (String) adId;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Tells whether the user limited ad tracking; false on failure.
	 */
	private static boolean isAdTrackingLimited(final Object playServicesInfo) {
		try {
			Object limitedTracking = new Reflect.MethodInvoker(playServicesInfo, "isLimitAdTrackingEnabled").invoke();
			return limitedTracking != null ? (Boolean)limitedTracking : false;
		} catch (Exception e) {
			// A failed lookup counts as not limited, so the caller still goes on to read the id.
			return false;
		}
	}
	
	/**
	 * Fetches the advertising id if Play Services is enabled. The callback always receives
	 * exactly one result, which is null if the id is not available.
	 * 
	 * @param context - Your application context
	 * @param callback - The callback to pass this information to
	 */
	public static void fetchAdvertisingId(final Context context, final AdvertisingIdCallback callback) {
		// Every path through this Callable passes exactly one onResult to Task.call with
		// Task.UI_THREAD_EXECUTOR. The Error branch also does this before it rethrows.
		Task.callInBackground(new Callable<Void>() {
			public Void call() throws Exception {
				if (!isPlayServicesAvailable(context)) {
					Task.call(new Callable<Object>() {
						public Object call() {
							callback.onResult(null);
							return null;
						}
					}, Task.UI_THREAD_EXECUTOR);
					return null;
				}
				
				String advertisingId;

				try {
					Object playServicesInfo = new Reflect.MethodInvoker(null, "getAdvertisingIdInfo")
							.setStaticClass(Class.forName(adIdClientClassName))
							.addParam(Context.class, context)
							.invoke();
					// if it's null, we can't get what we want, same if ad tracking is disabled
					advertisingId = (playServicesInfo != null && !isAdTrackingLimited(playServicesInfo)) ?
							getAdvertisingId(playServicesInfo) : null;
				} catch (Exception e) {
					NPLog.e("Unable to obtain AdvertisingIdClient.getAdvertisingIdInfo() with exception: " + e);
					Task.call(new Callable<Object>() {
						public Object call() {
							callback.onResult(null);
							return null;
						}
				    }, Task.UI_THREAD_EXECUTOR);
				    return null;
				} catch (Error error) {
					// Errors are not swallowed, but the callback still gets its null result first.
					Task.call(new Callable<Object>() {
						public Object call() {
							callback.onResult(null);
							return null;
						}
				    }, Task.UI_THREAD_EXECUTOR);
					throw error;
				}

				// The anonymous Callable can only capture a final local, and advertisingId is
				// assigned inside the try.
				final String result = advertisingId;
				Task.call(new Callable<Object>() {
					public Object call() {
						callback.onResult(result);
						return null;
					}
			    }, Task.UI_THREAD_EXECUTOR);
				
				return null;
			}
		});
	}
}
