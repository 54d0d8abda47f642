/*
 * Empty PushMessage subtype that PushNotifier creates for challenge-over pushes.
 */
package com.pelverix.android.push.messages;

final public class ChallengeOverMessage extends PushMessage {
}
