/*
 * Singleton that caches the signed-in user's buddies, incoming requests and the ids they sent
 * requests to, and routes each buddy action to WebServiceProvider. send, unbuddy, approve and
 * getStatuses go through refresh first. refresh answers at once when logged out or when the cache
 * is loaded and fresh. Otherwise it queues the callback and starts fetchBuddies if no fetch is
 * running. fetchBuddies runs three list requests in parallel, joins them with bolts Task.whenAll,
 * fills the cache and wakes the queued callbacks on the UI thread. The per-action response classes
 * then patch the cache, and EventBus events drive refreshes and logout resets.
 */
package com.pelverix.android.buddy;

import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;
import com.pelverix.android.account.AccountManager;
import com.pelverix.android.common.ListenerSet;
import com.pelverix.android.events.BuddiesChangedEvent;
import com.pelverix.android.events.BuddiesRefreshEvent;
import com.pelverix.android.events.LogoutEvent;
import com.pelverix.android.http.CancellableRequest;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.JsonParseException;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.http.WebServiceProvider;
import com.pelverix.android.open.NPLog;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

public final  class BuddyManager {
	public interface BooleanCallback {
		void onResult(boolean success);
	}
	
	public interface ResultCallback {
		void onResult(boolean success);
	}
	
	public interface BuddyListCallback {
		void onBuddies(List<BuddyInfo> buddies);
	}
	
	public interface SearchResultCallback {
		void onResults(List<UserSearchResult> results);
	}
	
	public interface StatusMapCallback {
		void onStatuses(Map<String, BuddyStatus> statuses);
	}
	
	public enum BuddyStatus {
		UNAVAILABLE,
		PENDING_INCOMING_REQUEST,
		PENDING_OUTGOING_REQUEST,
		APPROVED
	}
	
	/**
	 * Null until a fetch returns a non-null sent list. After that it is a TreeSet of user ids that
	 * later fetches and logout clear rather than replace.
	 */
	Set<String> outgoingRequests = null;
	/**
	 * Starts true so the first refresh fetches. invalidate and logout set it true again; a
	 * successful fetch, or a refresh while logged out, sets it false.
	 */
	boolean stale = true;
	/**
	 * While true, refresh only queues callbacks, so at most one fetch runs at a time.
	 */
	boolean fetchInProgress = false;
	/**
	 * Set only after all three lists arrive; together with a false stale it lets refresh skip the
	 * network.
	 */
	boolean loaded = false;
	/**
	 * Counts logouts, so that a fetch that a logout overtook keeps none of the old account's lists.
	 */
	int logouts = 0;
	/**
	 * fetchBuddies sets this to null when it starts, so readers must handle null during a fetch
	 * and after a failure or logout.
	 */
	BuddyList buddies = null;
	/**
	 * Callbacks waiting on the running fetch. Each is answered once, from the last added to the
	 * first, and the set is then emptied.
	 */
	volatile ListenerSet<BooleanCallback> listeners = new ListenerSet<BooleanCallback>(); 
	/**
	 * Handle of the last search issued; a new search cancels it before sending its own request.
	 */
	private CancellableRequest pendingSearch = null;

	private static BuddyManager instance = null;
	
	/**
	 * Creates the instance only on the first call; later calls do nothing.
	 */
	public static void init() {
		if (instance != null) {
			return;
		}
		
		instance = new BuddyManager();
	}
	
	/**
	 * @return The singleton instance of this class.
	 */
	public static BuddyManager getInstance() {
		// Without init this logs a console warning and returns null.
		if (instance == null) {
			NPLog.warnToConsoleInAnyCase(String.format("Tried to access %s without initialize it first", BuddyManager.class.getSimpleName()));
		}
		
		return instance;
	}
	
	/**
	 * Only marks the cache; the next refresh, or the next action that calls it, does the refetch.
	 */
	public final void invalidate() {
		this.stale = true;
	}

	public final BuddyList getBuddies() {
		return buddies;
	}
	
	private BuddyManager() {
		// Registering here is what delivers BuddiesRefreshEvent and LogoutEvent to the public
		// onEvent methods.
		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	public final void sendBuddyRequest(final String userId, final ResultCallback callback) {
		// An empty id fails at once with no network call. The refresh that follows makes sure
		// SendBuddyRequestCallback classifies the user against loaded lists.
		if (TextUtils.isEmpty(userId)) {
			callback.onResult(false);
			return;
		}
		
		this.refresh(false, new BooleanCallback() {
			
			@Override
			public void onResult(boolean success) {
				if (success) {
					WebServiceProvider.getInstance().addBuddy(userId, new SendBuddyRequestCallback(BuddyManager.this, userId, callback));
				} else {
					if (callback != null) {
						callback.onResult(false);
					}
				}
			}
		});
	}
	
	public final void unbuddy(final String userId, final BuddyStatus status, final ResultCallback callback) {
		if (TextUtils.isEmpty(userId)) {
			callback.onResult(false);
			return;
		}
		
		// status is the caller's view of the relation. UNAVAILABLE has nothing to undo, and the
		// other values decide which cached list UnbuddyResponseCallback edits.
		if (status == BuddyStatus.UNAVAILABLE) {
			callback.onResult(false);
			return;
		}
		
		this.refresh(false, new BooleanCallback() {
			
			@Override
			public void onResult(boolean success) {
				if (success) {
					WebServiceProvider.getInstance().removeBuddy(userId, new UnbuddyResponseCallback(BuddyManager.this, userId, status, callback));
				} else {
					if (callback != null) {
						callback.onResult(false);
					}
				}
			}
		});
	}
	
	public final void approveRequest(final String userId, final ResultCallback callback) {
		if (TextUtils.isEmpty(userId)) {
			callback.onResult(false);
			return;
		}
		
		this.refresh(false, new BooleanCallback() {
			
			@Override
			public void onResult(boolean success) {
				if (success) {
					WebServiceProvider.getInstance().approveBuddy(userId, new ApproveResponseCallback(BuddyManager.this, userId, callback));
				} else {
					if (callback != null) {
						callback.onResult(false);
					}
				}
			}
		});
	}
	
	/**
	 * Does not use or touch the cache. If parsing yields null, the callback is not called.
	 */
	public final void getBuddiesOfUser(final String userId, final BuddyListCallback callback) {
		WebServiceProvider.getInstance().listUserBuddies(userId, new ResponseCallback() {
			
			@Override
			public void onSuccess(JsonData data) {				
				NPLog.d(String.format("Fetch buddies list of user - %s, ended successfully.", userId));
				try {
					BuddyListResponse response = data.getAs(BuddyListResponse.class);
					if (response != null) {
						callback.onBuddies(response.getBuddies());
					}
				} catch (JsonParseException e) {
					NPLog.e(String.format("Fetch buddies list of user - %s, failed to parse response with error: %s", userId, e.getMessage()));
					callback.onBuddies(null);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content, Integer errorCode) {
				NPLog.d(String.format("Failed to fetch buddies list of user - %s", userId));
				callback.onBuddies(null);
			}
		});
	}
	
	public final void searchUsers(final String prefix, final SearchResultCallback callback) {
		// An empty prefix returns null results without a request.
		if (TextUtils.isEmpty(prefix)) {
			callback.onResults(null);
			return;
		}
		
		if (this.pendingSearch != null) {
			this.pendingSearch.cancel();
			this.pendingSearch = null;
		}
		
		this.pendingSearch = WebServiceProvider.getInstance().searchUsers(prefix, new ResponseCallback() {
			
			@Override
			public void onSuccess(JsonData data) {				
				NPLog.d(String.format("search user with prefix - %s, ended successfully.", prefix));
				try {
					UserSearchResponse response = data.getAs(UserSearchResponse.class);
					if (response != null) {
						callback.onResults(response.getUsers());
					}
				} catch (JsonParseException e) {
					NPLog.e(String.format("search user with prefix - %s, failed to parse response with error: %s", prefix, e));
					callback.onResults(null);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content, Integer errorCode) {
				NPLog.e(String.format("search user with prefix - %s, failed with error: %s", prefix, error));
				callback.onResults(null);
			}
		});
	}
	
	/**
	 * reason is passed to the service unchanged. This call needs no refresh because it does not
	 * touch the cache.
	 */
	public final void flagUser(final String userId, final int reason, final ResultCallback callback) {
		if (TextUtils.isEmpty(userId)) {
			callback.onResult(false);
			return;
		}
		
		WebServiceProvider.getInstance().flagUser(userId, reason, new ResponseCallback() {
			
			@Override
			public void onSuccess(JsonData data) {				
				NPLog.d(String.format("User (id - %s) flaged successfully.", userId));
				if (callback != null) {
					callback.onResult(true);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content, Integer errorCode) {
				NPLog.e(String.format("flag user (id - %s) failed with error: %s", userId, error.getMessage()));
				if (callback != null) {
					callback.onResult(false);
				}
			}
		});
	}
	
	public final void getStatuses(final List<String> userIds, final StatusMapCallback callback) {
		// An empty list gives null, not an empty map. After a failed refresh the map is empty.
		if (userIds.size() == 0) {
			callback.onStatuses(null);
			return;
		}
		
		this.refresh(false, new BooleanCallback() {
			
			@Override
			public void onResult(boolean success) {
				Hashtable<String, BuddyStatus> result = new Hashtable<String, BuddyStatus>();
				if (success) {
					// Only known relations go into the map, with approved checked before incoming
					// and incoming before outgoing. For example, ids [a, b], where a is a buddy
					// and b is unknown, give {a: APPROVED}.
					for (String userId : userIds) {
						BuddyStatus status = BuddyStatus.UNAVAILABLE;
						if (BuddyManager.this.buddies != null) {
							if (BuddyManager.this.buddies.findInfo(userId) != null) {
								status = BuddyStatus.APPROVED;
							} else if (BuddyManager.this.buddies.findIncomingRequest(userId) != null) {
								status = BuddyStatus.PENDING_INCOMING_REQUEST;
							} else if (BuddyManager.this.outgoingRequests != null && BuddyManager.this.outgoingRequests.contains(userId)) {
								status = BuddyStatus.PENDING_OUTGOING_REQUEST;
							}
						}
						
						if (status != BuddyStatus.UNAVAILABLE) {
							result.put(userId, status);
						}
					}
				}
				
				callback.onStatuses(result);
			}
		});
	}

	public final void refresh(boolean forceRefresh, final BooleanCallback callback) {
		AccountManager.getInstance();
		// When logged out, callers are told true without a fetch. stale is cleared, but loaded
		// keeps its value, so after a logout (loaded false) the next logged-in refresh still
		// fetches.
		if (!AccountManager.isLoggedIn()) {
			this.stale = false;
			if (callback != null) {
				callback.onResult(true);
			}
			
			return;
		}
		
		// forceRefresh skips only this cache check; it still joins a fetch that is already running
		// rather than starting a second one.
		if (!forceRefresh && this.loaded && !this.stale) {
			if (callback != null) {
				callback.onResult(true);
			}
			return;
		}
		
		// The callback is queued before the fetch starts so that the completion, which drains
		// listeners, includes it.
		if (callback != null) {
			this.listeners.add(callback);
		}
		
		if (!this.fetchInProgress) {
			this.fetchBuddies();
		}
	}

	// Fetches buddies, incoming and outgoing requests together and notifies the waiting listeners
	private void fetchBuddies() {
		if (this.fetchInProgress) {
			NPLog.e("Buddies fetch is already on-going, ignoring call.");
			return;
		}
		
		this.fetchInProgress = true;
		// A snapshot of the logout count; the join step compares it with the live value to detect
		// a logout that happened mid-fetch.
		final int fetchLogouts = this.logouts;
		// The old list is dropped without posting a change event; the new one is announced by
		// setBuddies when the fetch succeeds.
		this.buddies = null;
		// Each request settles its own completion source, so network failures and parse errors
		// both become faulted tasks.
		final Task<Object>.TaskCompletionSource buddiesCompleter = Task.create();
		WebServiceProvider.getInstance().listBuddies(new ResponseCallback() {
			
			@Override
			public void onSuccess(JsonData data) {				
				NPLog.d("Fetch buddies list ended successfully.");
				try {
					BuddyListResponse response = data.getAs(BuddyListResponse.class);
					buddiesCompleter.setResult(response.getBuddies());
				} catch (JsonParseException e) {
					NPLog.e(String.format("buddy/list-buddies failed to parse response with error: %s", e.getMessage()));
					buddiesCompleter.setError(e);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content, Integer errorCode) {				
				NPLog.d(String.format("Failed to fetch buddies list with error: %s", error));
				buddiesCompleter.setError(new Exception(error));
			}
		});
		
		final Task<Object> buddiesTask = buddiesCompleter.getTask();
		
		final Task<Object>.TaskCompletionSource incomingCompleter = Task.create();
		WebServiceProvider.getInstance().listIncomingBuddyRequests(new ResponseCallback() {
			
			@Override
			public void onSuccess(JsonData data) {				
				NPLog.d("Fetch buddies incoming requests list ended successfully.");
				try {
					BuddyRequestListResponse response = data.getAs(BuddyRequestListResponse.class);
					incomingCompleter.setResult(response.getRequests());
				} catch (JsonParseException e) {
					NPLog.e(String.format("buddy/list-incoming requests failed to parse response with error: %s", e.getMessage()));
					incomingCompleter.setError(e);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content, Integer errorCode) {				
				NPLog.d(String.format("Failed to fetch buddy incoming request list with error: %s", error));
				incomingCompleter.setError(new Exception(error));
			}
		});
		final Task<Object> incomingTask = incomingCompleter.getTask();
		
		final Task<Object>.TaskCompletionSource outgoingCompleter = Task.create();
		WebServiceProvider.getInstance().listSentBuddyRequests(new ResponseCallback() {
			
			@Override
			public void onSuccess(JsonData data) {				
				NPLog.d("Fetch buddies outgoing requests list ended successfully.");
				try {
					BuddyRequestListResponse response = data.getAs(BuddyRequestListResponse.class);
					outgoingCompleter.setResult(response.getRequests());
				} catch (JsonParseException e) {
					NPLog.e(String.format("buddy/list-outgoing requests failed to parse response with error: %s", e.getMessage()));
					outgoingCompleter.setError(e);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content, Integer errorCode) {
				NPLog.d(String.format("Failed to fetch buddy outgoing request list with error: %s", error));
				outgoingCompleter.setError(new Exception(error));
			}
		});
		final Task<Object> outgoingTask = outgoingCompleter.getTask();
		
		final List<Task<Object>> tasks = Arrays.asList(buddiesTask, incomingTask, outgoingTask);
		// whenAll settles once all three have settled, failed or not, and continueWith runs either
		// way, so the loop below checks each task itself.
		Task.whenAll(tasks).continueWith(new Continuation<Void, Object>() {
			
			@SuppressWarnings("unchecked")
			@Override
			public Object then(Task<Void> task) {
				// A logout since the fetch started already answered its callers and reset the state.
				if (fetchLogouts != logouts) {
					return null;
				}
				
				// If any of the three failed or was cancelled, every waiting listener gets false and
				// buddies stays null. loaded and stale keep their values.
				for (Task<Object> t : tasks) {
					if (t.isFaulted() || t.isCancelled()) {
						Task.call(new Callable<Object>() {

							@Override
							public Object call() {
								// Posted to the UI thread, so the drain sees whatever is queued
								// when it runs.
								int size = listeners.size();
								while (size > 0) {
									--size;
									BooleanCallback callback = listeners.get(size);
									callback.onResult(false);
								}
								listeners.clear();
								return null;
							
							}
						}, Task.UI_THREAD_EXECUTOR);
						
						// Clearing the flag lets the next refresh retry at once.
						fetchInProgress = false;
						buddies = null;
						return null;
					}
				}
				
				// The constructor takes the incoming requests first and the buddy infos second.
				BuddyList newBuddies = new BuddyList((List<BuddyRequest>) incomingTask.getResult(), (List<BuddyInfo>) buddiesTask.getResult());
				List<BuddyRequest> sentRequests = (List<BuddyRequest>) outgoingTask.getResult();
				// A null sent list leaves outgoingRequests as it was.
				if (sentRequests != null) {
					if (outgoingRequests == null) {
						// A TreeSet keeps each id once, so contains is a plain string lookup.
						outgoingRequests = new TreeSet<String>();
					} else {
						outgoingRequests.clear();
					}
					
					for (BuddyRequest request : sentRequests) {
						BuddyInfo info = request.getDetails();
						// Requests without user details add no id.
						if (info != null) {
							outgoingRequests.add(info.getUserId());
						}
					}
				}
				
				// The change event is posted before the waiting callbacks are told true.
				setBuddies(newBuddies);
				loaded = true;
				stale = false;
				
				Task.call(new Callable<Object>() {

					@Override
					public Object call() {
						int size = listeners.size();
						while (size > 0) {
							--size;
							BooleanCallback callback = listeners.get(size);
							callback.onResult(true);
						}
						listeners.clear();
						return null;
					
					}
				}, Task.UI_THREAD_EXECUTOR);
				// Cleared only after the notification has been handed to Task.call.
				fetchInProgress = false;
				
				return null;
			}
		});
	}

	/**
	 * Package-private so the response callbacks can swap in a patched list. The field is assigned
	 * before posting, so subscribers that call getBuddies see the new list.
	 */
	final void setBuddies(BuddyList buddies) {
		this.buddies = buddies;
		de.greenrobot.event.EventBus.getDefault().post(new BuddiesChangedEvent());
	}
	
	public final void onEvent(BuddiesRefreshEvent event) {
		// Respects the cache and passes no callback, so nothing is told when the fetch ends.
		this.refresh(false, null);
	}
	
	public final void onEvent(LogoutEvent event) {
		// The fetch in progress is dropped: its queued listeners get false here, and clearing
		// fetchInProgress lets the next refresh start a fetch straight away.
		this.logouts++;
		// Unlike a fetch result, these callbacks are answered right away on the thread that posted
		// the event.
		int size = listeners.size();
		while (size > 0) {
			--size;
			listeners.get(size).onResult(false);
		}
		listeners.clear();
		this.buddies = null;
		this.fetchInProgress = false;
		// loaded false with stale true forces a full fetch on the next logged-in refresh.
		this.loaded = false;
		this.stale = true;
		if (outgoingRequests != null) {
			// The set is cleared rather than set to null, so response callbacks can still add ids
			// to it.
			outgoingRequests.clear();
		}
	}

}
