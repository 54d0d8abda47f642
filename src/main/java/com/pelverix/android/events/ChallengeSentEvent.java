package com.pelverix.android.events;

/**
 * Posted when a challenge was sent to other players.
 */
public final class ChallengeSentEvent {
}
