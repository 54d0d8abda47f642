package com.pelverix.android.events;

/**
 * Posted when the user signed in or up, so the buddy lists are fetched again.
 */
public final class BuddiesRefreshEvent {
}
