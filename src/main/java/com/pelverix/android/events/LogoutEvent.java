package com.pelverix.android.events;

/**
 * Posted after the user signed out and the local credentials were cleared.
 */
public final class LogoutEvent {
}
