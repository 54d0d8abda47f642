package com.pelverix.android.events;

/**
 * Posted when the buddy lists changed.
 */
public final class BuddiesChangedEvent {
}
