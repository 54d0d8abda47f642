/*
 * Applies the server's answer to a remove-buddy call made by BuddyManager.unbuddy, using the
 * status the caller passed, not a fresh lookup. A pending outgoing request is dropped from the
 * outgoing id set. Any other status rebuilds the cached lists without the user and publishes them
 * with setBuddies. The profile refetch starts before the cache is patched, and the possibly null
 * callback then gets true, or false on failure.
 */
package com.pelverix.android.buddy;

import com.pelverix.android.buddy.BuddyManager.BuddyStatus;
import com.pelverix.android.buddy.BuddyManager.ResultCallback;
import com.pelverix.android.http.JsonData;
import com.pelverix.android.http.ResponseCallback;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.UserProfileManager;

import java.util.ArrayList;
import java.util.List;

final class UnbuddyResponseCallback extends ResponseCallback {
	
	final BuddyManager manager;
	final String userId;
	final ResultCallback callback;
	final BuddyStatus status;

	UnbuddyResponseCallback(BuddyManager manager, String userId, BuddyStatus status, ResultCallback callback) {
		this.manager = manager;
		this.userId = userId;
		this.callback = callback;
		this.status = status;
	}

	@Override
	public final void onSuccess(JsonData data) {				
		NPLog.d(String.format("unbuddy request to user - %s send successfully.", userId));
		UserProfileManager.getInstance().fetchUserProfile();
		
		if (status == BuddyStatus.PENDING_OUTGOING_REQUEST) {
			if (manager.outgoingRequests != null) {
				// Removes the id in place without a change event; an id that is not in the set is
				// ignored.
				manager.outgoingRequests.remove(userId);	
			}
		} else {
			// Reads manager.buddies without a null check. Copies of both lists let the patched
			// BuddyList replace the current one rather than edit it.
			List<BuddyInfo> newInfos = new ArrayList<BuddyInfo>(manager.buddies.infos);
			List<BuddyRequest> newRequests = new ArrayList<BuddyRequest>(manager.buddies.incomingRequests);
			
			if (status == BuddyStatus.APPROVED) {
				BuddyInfo info = manager.buddies.findInfo(userId);
				if (info != null) {
					newInfos.remove(info);
				}
			} else if (status == BuddyStatus.PENDING_INCOMING_REQUEST) {
				BuddyRequest request = manager.buddies.findIncomingRequest(userId);
				if (request != null) {
					newRequests.remove(request);
				}
			}
		
			// Runs even when nothing was found to remove, so a change event is posted anyway.
			manager.setBuddies(new BuddyList(newRequests, newInfos));			
		}
		
		if (callback != null) {
			callback.onResult(true);
		}
	}
	
	@Override
	public final void onFailure(Throwable error, String content, Integer errorCode) {				
		NPLog.d(String.format("Failed to send unbuddy request to user - %s.", userId));
		if (callback != null) {
			callback.onResult(false);
		}
	}
}
