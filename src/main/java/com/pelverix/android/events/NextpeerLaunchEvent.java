package com.pelverix.android.events;

/**
 * Posted when the dashboard is being launched.
 */
public final class NextpeerLaunchEvent {
}
