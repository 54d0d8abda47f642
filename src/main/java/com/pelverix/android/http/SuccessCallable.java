/*
 * Hands a parsed response to the request's onSuccess on the UI thread, where the success listeners
 * queue it.
 */
package com.pelverix.android.http;

import java.util.concurrent.Callable;

final class SuccessCallable implements Callable<Object> {

    private final WebServiceProvider provider;
    private final CancellableRequest request;
    private final JsonData data;

    SuccessCallable(final WebServiceProvider provider, final CancellableRequest request, final JsonData data) {
        this.provider = provider;
        this.request = request;
        this.data = data;
    }

    @Override
    public Object call() {
        // Checked when the task runs, so a cancel made after the response arrived still suppresses
        // the callback.
        if (!request.isCancelled()) {
            request.getHandler().onSuccess(data);
        }

        return null;
    }
}
