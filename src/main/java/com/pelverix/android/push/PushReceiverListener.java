/*
 * Handles push service callbacks by ignoring badge updates and showing each pushed message through
 * a PushNotifier built from its type and body in the given context.
 */
package com.pelverix.android.push;

import android.content.Context;

import com.pelverix.android.NextpeerPushService;
import com.pelverix.android.push.messages.NPPushMessageType;
import com.pelverix.android.push.messages.PushNotifier;

public final class PushReceiverListener implements NextpeerPushService.PushServiceListener{

	@Override
	public final void onBadgeReceived(NextpeerPushService.NPPushServiceBadgeType badgeType) {
	}

	@Override
	public final void onPushReceived(Context context, NPPushMessageType messageType, String messageBody) {
	    PushNotifier notifier = new PushNotifier(messageType, messageBody);
		notifier.show(context);
	}
}
