package com.pelverix.android.events;

/**
 * Posted once the web service provider is initialized and can send requests.
 */
public final class WebServiceProviderReadyEvent {
}
