/*
 * Defines the contract for a push client: it starts with a request parameter generator, can be
 * stopped, and reports whether it runs. The nested enums tell a PushEventListener which fetch
 * stream, game or user, failed and in what way.
 */
package com.pelverix.android.push;

import java.util.Map;

public interface PushClient{
    public static enum FetchErrorType{
        RESPONSE_PARSE_ERROR,
        BAD_REQUEST,
        UNKNOWN_ERROR_CODE,
        SERVER_ERROR,
    }

    public static enum FetchTarget{
        GAME,
        USER
    }

    /**
     * Receives the caller's mutable per-stream parameter map and returns the string that becomes
     * the request body, so it is called once for each request a stream sends.
     */
    public static interface RequestParameterGenerator {
        public String generateParameters(Map<String, Object> messageParameters);
    }

    public static interface PushEventListener{
        void onPushMessageReceived(final String payload);
        void onAuthorizationFailed();
        void onConnectionFailed(FetchTarget fetchType);
        void onRequestFailed(FetchErrorType errorType, FetchTarget fetchType);
    }


    public  void start(RequestParameterGenerator requestParameterGenerator);
    public  void stop();
    public  boolean isRunning();
}
