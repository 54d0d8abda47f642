/*
 * Applies the server's answer to a buddy request sent by BuddyManager.sendBuddyRequest to the
 * manager's cached lists, so the UI sees the change without a refetch. The user's relation is read
 * from manager.buddies and manager.outgoingRequests in the order approved, incoming, outgoing.
 * Sending to someone who already asked us is treated as acceptance: their request leaves the
 * incoming list and they join the buddy list through setBuddies. A user with no known relation is
 * recorded in the outgoing set. Either way the profile is refetched before the possibly null
 * callback is told true; a failure only logs and reports false.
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

final class SendBuddyRequestCallback extends	ResponseCallback {
	
	final BuddyManager manager;
	final String userId;
	final ResultCallback callback;

	SendBuddyRequestCallback(BuddyManager manager, String userId, ResultCallback callback) {
		this.manager = manager;
		this.userId = userId;
		this.callback = callback;
	}

	@Override
	public final void onSuccess(JsonData data) {				
		NPLog.d(String.format("Buddy request to user - %s send successfully.", userId));
		
		// When buddies is null this stays UNAVAILABLE, so only the outgoing set can change.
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
			// This edits the set in place and posts no change event; the set exists only after a
			// fetch has created it.
			if (manager.outgoingRequests != null) {
				manager.outgoingRequests.add(userId);	
			}
		} else if (status == BuddyStatus.PENDING_INCOMING_REQUEST) {
			BuddyRequest incoming = manager.buddies.findIncomingRequest(userId);
			if (incoming != null) {
				// move the request from the incoming request list to the buddies list
				List<BuddyRequest> newIncoming = new ArrayList<BuddyRequest>(manager.buddies.incomingRequests);
				newIncoming.remove(incoming);
				List<BuddyInfo> newInfos = new ArrayList<BuddyInfo>(manager.buddies.infos);
				BuddyInfo info = incoming.getDetails();
				// The new buddy is a copy of the request's user fields, inserted at index 0.
				newInfos.add(0, new BuddyInfo(info.getUserId(), info.getName(), info.getCountryCode(), info.getImageUrl()));
				manager.setBuddies(new BuddyList(newIncoming, newInfos));
			}
		}
	
		UserProfileManager.getInstance().fetchUserProfile();
		if (callback != null) {
			callback.onResult(true);
		}
	}
	
	@Override
	public final void onFailure(Throwable error, String content, Integer errorCode) {				
		NPLog.d(String.format("Failed to send buddy request to user - %s.", userId));
		if (callback != null) {
			callback.onResult(false);
		}
	}
}
