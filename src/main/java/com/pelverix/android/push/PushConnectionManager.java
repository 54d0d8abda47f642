/*
 * Runs two long-poll fetch threads, one for user messages and one for game messages, against the
 * base URL. Both share one OkHttpClient, one result listener and one parameter generator. The
 * listener built in the constructor turns each thread callback into a PushEventListener call,
 * logging details first where there are any. start and stop are synchronized, and the started flag
 * decides whether start creates threads or only passes a new generator to them.
 */
package com.pelverix.android.push;

import com.squareup.okhttp.OkHttpClient;
import com.pelverix.android.open.NPLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public final class PushConnectionManager implements PushClient{
    private volatile PushFetchThread userFetcher;
    private volatile PushFetchThread gameFetcher;
    private final OkHttpClient client = new OkHttpClient();
    private volatile boolean started = false;
    private volatile RequestParameterGenerator parameterGenerator;
    private String baseUrl;
    private final PushFetchThread.FetchResultListener listener;

    public PushConnectionManager(String baseUrl, int timeoutSeconds, int readTimeoutSeconds, final PushEventListener eventListener){
        // The timeouts are set on the shared client, so both threads' requests use them, and the
        // read timeout limits how long one poll waits before it counts as a listen timeout.
        client.setConnectTimeout(timeoutSeconds, TimeUnit.SECONDS);
        client.setReadTimeout(readTimeoutSeconds, TimeUnit.SECONDS);
        this.baseUrl = baseUrl;

        // Forwards every fetch result with the FetchTarget of the thread that produced it, so the
        // event listener can tell the two streams apart.
        this.listener = new PushFetchThread.FetchResultListener(){
            @Override
            public final void onPushMessageReceived(String payload){
                eventListener.onPushMessageReceived(payload);
            }

            @Override
            public final void onAuthorizationFailed(){
                eventListener.onAuthorizationFailed();
            }

            @Override
            public final void onServerError(FetchTarget targetType){
                eventListener.onRequestFailed(FetchErrorType.SERVER_ERROR, targetType);
            }

            @Override
            public final void onConnectionFailed(final IOException e, final FetchTarget fetchTarget){
                NPLog.e("Failed to connect due to " + e);
                eventListener.onConnectionFailed(fetchTarget);
            }

            @Override
            public final void onResponseParseFailed(final String response, final JSONException e, final FetchTarget fetchTarget){
                NPLog.e("Failed to parse response " + response + " due to " + e);
                eventListener.onRequestFailed(FetchErrorType.RESPONSE_PARSE_ERROR, fetchTarget);
            }

            @Override
            public final void onBadRequest(final FetchTarget fetchTarget){
                eventListener.onRequestFailed(FetchErrorType.BAD_REQUEST, fetchTarget);
            }

            @Override
            public final void onUnknownErrorCode(int code, final FetchTarget fetchTarget){
                NPLog.e("Unknown error code " + code);
                eventListener.onRequestFailed(FetchErrorType.UNKNOWN_ERROR_CODE, fetchTarget);
            }
        };
    }

    @Override
    public final synchronized void start(RequestParameterGenerator requestParameterGenerator){
        this.parameterGenerator = requestParameterGenerator;

        if (started){
            NPLog.i("Updating request generator");
            // Each thread cancels its in-flight call here, so its next request already uses the
            // new generator.
            userFetcher.updateParameterGenerator(parameterGenerator);
            gameFetcher.updateParameterGenerator(parameterGenerator);
        }

        if (started){
            return;
        }

        // This null check only runs on the first start; on a running manager each thread ignores a
        // null generator.
        if (parameterGenerator == null){
            throw new IllegalArgumentException("must set parameter generator");
        }

        userFetcher = new PushFetchThread(baseUrl + "/v3/user/fetch", client, listener, parameterGenerator, FetchTarget.USER);
        gameFetcher = new PushFetchThread(baseUrl + "/v3/game/fetch", client, listener, parameterGenerator, FetchTarget.GAME);

        userFetcher.start();
        gameFetcher.start();

        // The flag is set only after both threads are running, and because it is volatile,
        // isRunning sees it without taking the lock.
        started = true;


    }

    @Override
    public final synchronized void stop(){
        // Stopping a stopped manager does nothing.
        if (!started) return;
        // closeConnection only signals and cancels; it does not wait, so a thread may finish its
        // current step after stop returns. A later start then creates fresh threads.
        userFetcher.closeConnection();
        gameFetcher.closeConnection();
        userFetcher = null;
        gameFetcher = null;
        started = false;
    }

    @Override
    public final boolean isRunning(){
        return started;
    }
}
