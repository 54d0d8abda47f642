package com.pelverix.android.events;

/**
 * Posted after a 401 answer signed the user out.
 */
public final class AuthorizationFailureEvent {
}
