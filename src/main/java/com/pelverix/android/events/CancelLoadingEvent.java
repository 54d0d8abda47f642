package com.pelverix.android.events;

/**
 * Posted when the tournament loading screen must be cancelled.
 */
public final class CancelLoadingEvent {
}
