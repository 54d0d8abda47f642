/*
 * Turns push service callbacks into UI actions for the manager. A pushed message becomes a
 * notification dialog whose type depends on the message type, and a badge becomes one call on the
 * manager's current badge listener.
 */
package com.pelverix.android.push;

import android.content.Context;

import bolts.Task;
import com.pelverix.android.NextpeerPushService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.push.messages.NPPushMessageType;
import com.pelverix.android.ui.elements.DialogHelper;

import java.util.concurrent.Callable;

/**
 * Both callbacks pass a Callable to Task.call with Task.UI_THREAD_EXECUTOR instead of acting on the calling thread.
 */
final class ServiceListenerAdapter implements NextpeerPushService.PushServiceListener{
    final PushServiceManager manager;
    ServiceListenerAdapter(PushServiceManager manager){
        this.manager = manager;
    }

    @Override
    public final void onPushReceived(final Context context, final NPPushMessageType messageType, final String messageBody) {
        Task.call(new Callable<Object>(){
            @Override
            public Object call(){
                final int dialogType;
                // Buddy requests and approvals map to BUDDY, challenge invites and endings to
                // CHALLENGE, and any other message type to GENERAL.
                switch(messageType){
                    case BUDDY_REQUEST:
                    case BUDDY_REQUEST_APPROVED:
                        dialogType = DialogHelper.DialogType.BUDDY;
                        break;
                    case CHALLENGE_INVITE:
                    case CHALLENGE_OVER:
                        dialogType = DialogHelper.DialogType.CHALLENGE;
                        break;
                    default:
                        dialogType = DialogHelper.DialogType.GENERAL;
                        break;
                }

                // Uses the manager's context, not the context passed to onPushReceived.
                DialogHelper.showNotification(manager.context, dialogType, messageBody);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public final void onBadgeReceived(final NextpeerPushService.NPPushServiceBadgeType type) {
        Task.call(new Callable<Object>(){
            // The badge listener is read when the task runs on the UI thread, not when the
            // callback arrives, so a listener set between the two is used.
            @Override
            public Object call(){
                // No badge listener until the dashboard's main screen sets one: the badge is dropped.
                if (manager.badgeListener == null){
                    NPLog.d("NPBadgeService - no badge listener yet");
                    return null;
                }
                switch (type){
                    case Buddies:
                        manager.badgeListener.onBuddiesBadge();
                        break;
                    case Match:
                        manager.badgeListener.onMatchBadge();
                        break;
                    case Messages:
                        manager.badgeListener.onMessagesBadge();
                        break;
                    case More:
                        manager.badgeListener.onMoreBadge();
                        break;
                    // A badge type without a case is logged and does not reach the listener.
                    default:
                        NPLog.e("NPBadgeService - Unsupported badge type");
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }
}
