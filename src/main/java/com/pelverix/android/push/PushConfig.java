/*
 * Carries the push service's settings: four fixed numbers for expiry, retries and polling, and the
 * request parameter map. The constructor keeps the map reference it is given, so getParams returns
 * that same object.
 */
package com.pelverix.android.push;

import java.util.Map;

public final class PushConfig{
    /**
     * These four values are the same in every instance; the constructor cannot change them.
     */
    private final int expirySeconds = 3600;
    private final int maxRetries = 5;
    private final int retryLimit = 3;
    private final int pollIntervalSeconds = 60;
    private final Map<String, Map<String, Object>> params;

    public PushConfig(final Map<String, Map<String, Object>> params){
        this.params = params;
    }

    public final int getExpirySeconds(){
        return expirySeconds;
    }

    public final int getMaxRetries(){
        return maxRetries;
    }

    public final int getRetryLimit(){
        return retryLimit;
    }

    public final int getPollIntervalSeconds(){
        return pollIntervalSeconds;
    }

    public final Map<String, Map<String, Object>> getParams(){
        return params;
    }
}
