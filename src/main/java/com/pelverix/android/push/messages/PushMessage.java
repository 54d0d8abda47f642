package com.pelverix.android.push.messages;

/**
 * Base of the messages a push notification is made for.
 */
public abstract class PushMessage {
}
