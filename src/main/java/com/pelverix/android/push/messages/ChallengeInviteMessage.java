package com.pelverix.android.push.messages;

/**
 * A challenge invitation shown as a notification.
 */
final public class ChallengeInviteMessage extends PushMessage {
}
