package com.pelverix.android.events;

/**
 * Posted when the current user's profile was fetched or updated.
 */
public final class ProfileChangedEvent {
}
