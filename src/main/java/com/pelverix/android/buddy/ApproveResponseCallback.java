/*
 * Applies the server's answer to an approve-buddy call made by BuddyManager.approveRequest,
 * patching the manager's cached lists in place instead of refetching them. On success it first
 * works out the user's current relation from manager.buddies and manager.outgoingRequests,
 * checking approved, then incoming request, then outgoing request. It then turns a pending
 * incoming request into a buddy by building new lists and handing a new BuddyList to setBuddies,
 * which publishes it with a change event. It then asks the profile manager to refetch and reports
 * true. On failure it only logs and reports false, and the callback may be null.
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

final class ApproveResponseCallback extends ResponseCallback {
	
	final BuddyManager manager;
	final String userId;
	final ResultCallback callback;

	ApproveResponseCallback(BuddyManager manager, String userId, ResultCallback callback) {
		this.manager = manager;
		this.userId = userId;
		this.callback = callback;
	}

	@Override
	public final void onSuccess(JsonData data) {				
		NPLog.d(String.format("approve buddy request of user - %s send successfully.", userId));
		
		// Stays UNAVAILABLE when buddies is null, which happens before the first fetch, while a
		// fetch runs, after a failed fetch and after logout.
		BuddyStatus status = BuddyStatus.UNAVAILABLE;
		if (manager.buddies != null) {
			if (manager.buddies.findInfo(userId) != null) {
				status = BuddyStatus.APPROVED;
			} else if (manager.buddies.findIncomingRequest(userId) != null) {
				status = BuddyStatus.PENDING_INCOMING_REQUEST;
			} else if (manager.outgoingRequests != null && manager.outgoingRequests.contains(userId)) {
				status = BuddyStatus.PENDING_OUTGOING_REQUEST;
			}
		}

		if (status == BuddyStatus.PENDING_OUTGOING_REQUEST || status == BuddyStatus.APPROVED) {
			// already buddies or already requested, nothing to change
		} else if (status == BuddyStatus.UNAVAILABLE) {
			// For an unknown user the id is recorded as an outgoing request, but only if a fetch
			// has already created the set.
			if (manager.outgoingRequests != null) {
				manager.outgoingRequests.add(userId);	
			}
		} else if (status == BuddyStatus.PENDING_INCOMING_REQUEST) {
			BuddyRequest incoming = manager.buddies.findIncomingRequest(userId);
			if (incoming != null) {
				// move the request from the incoming request list to the buddies list
				List<BuddyRequest> newIncoming = new ArrayList<BuddyRequest>(manager.buddies.incomingRequests);
				// remove relies on BuddyRequest.equals; the instance came from the same list, so
				// it matches itself.
				newIncoming.remove(incoming);
				List<BuddyInfo> newInfos = new ArrayList<BuddyInfo>(manager.buddies.infos);
				BuddyInfo info = incoming.getDetails();
				// A fresh BuddyInfo is built from the request's four user fields and put at index
				// 0, so the new buddy heads the list.
				newInfos.add(0, new BuddyInfo(info.getUserId(), info.getName(), info.getCountryCode(), info.getImageUrl()));
				manager.setBuddies(new BuddyList(newIncoming, newInfos));
			}
		}
	
		// Runs whichever branch was taken, before the caller hears the result.
		UserProfileManager.getInstance().fetchUserProfile();
		if (callback != null) {
			callback.onResult(true);
		}
	}
	
	@Override
	public final void onFailure(Throwable error, String content, Integer errorCode) {				
		NPLog.d(String.format("Failed to send approve buddy request of user - %s.", userId));
		if (callback != null) {
			callback.onResult(false);
		}
	}
}
