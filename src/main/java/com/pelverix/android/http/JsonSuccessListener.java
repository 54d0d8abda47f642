package com.pelverix.android.http;

import com.android.volley.Response;
import bolts.Task;
import com.pelverix.android.open.NPLog;

import org.json.JSONObject;

/**
 * Listener for successful results.
 */
final class JsonSuccessListener implements Response.Listener {

    private final WebServiceProvider provider;
    private final String url;
    private final CancellableRequest request;
    /**
     * The http.keepAlive value from before the provider's first request, put back once the
     * response arrives.
     */
    private final String keepAlive;

    JsonSuccessListener(final WebServiceProvider provider, final String url, final CancellableRequest request, final String keepAlive) {
        this.provider = provider;
        this.url = url;
        this.request = request;
        this.keepAlive = keepAlive;
    }

    @Override
    public void onResponse(final Object data) {
        final JSONObject result = (JSONObject) data;
        NPLog.i("NPWebServiceProvider - success response from url: " + url + " with " + result.toString());
        final SuccessCallable sc = new SuccessCallable(this.provider, request, new JsonResponse(result));
        // This only schedules the callback, and cancellation is checked again when it runs.
        // keepAlive is restored right after scheduling, not after the callback finishes.
        Task.call(sc, Task.UI_THREAD_EXECUTOR);
        // Restore the HTTP.keepAlive value to the previous state
        System.setProperty("http.keepAlive", keepAlive);
    }
}
