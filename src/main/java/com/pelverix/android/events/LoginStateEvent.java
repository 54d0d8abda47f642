package com.pelverix.android.events;

/**
 * Posted when the user's credentials or sign-in state changed.
 */
public final class LoginStateEvent {
}
