package com.pelverix.android.push.messages;

/**
 * A buddy request, or its approval, shown as a notification.
 */
final public class BuddyRequestMessage extends PushMessage {
}
