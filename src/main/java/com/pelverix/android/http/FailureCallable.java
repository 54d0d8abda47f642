/*
 * Delivers one request failure to the request's handler. WebServiceProvider.notifyFailure builds
 * it with the status code, message and error code it parsed from the response. It then queues it
 * on the UI thread executor.
 */
package com.pelverix.android.http;

import java.util.concurrent.Callable;

final class FailureCallable implements Callable<Object> {

    private final WebServiceProvider provider;
    private final CancellableRequest request;
    private final Integer statusCode;
    private final Throwable error;
    private final String message;
    private final Integer errorCode;

    FailureCallable(final WebServiceProvider provider, final CancellableRequest request, final Integer statusCode, final Throwable error, final String message, final Integer errorCode) {
        this.provider = provider;
        this.request = request;
        this.statusCode = statusCode;
        this.error = error;
        this.message = message;
        this.errorCode = errorCode;
    }

    @Override
    public Object call() {
        // Cancellation is checked when the task runs on the UI thread, not when it was queued, so
        // a request cancelled in between gets no callback.
        if (!request.isCancelled()) {
            // Only a 401 goes to onAuthorizationFailure. A null status code always goes to
            // onFailure.
            if (statusCode != null && statusCode.equals(401)) {
                request.getHandler().onAuthorizationFailure(error, message, errorCode);
            } else {
                request.getHandler().onFailure(error, message, errorCode);
            }
        }

        return null;
    }
}
