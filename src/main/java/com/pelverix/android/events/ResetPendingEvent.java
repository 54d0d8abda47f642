package com.pelverix.android.events;

/**
 * Posted when the user left the dashboard while start or close requests were pending.
 */
public final class ResetPendingEvent {
}
