/*
 * Runs one long-poll loop on its own thread: each pass asks the generator for a JSON body, POSTs
 * it to the URL and waits for the answer. A 200 answer carries an ack number and a list of
 * messages; each message's payload goes to the listener, and the ack is stored in a map that
 * persists across passes, so the next request body acknowledges the last batch received. Error
 * statuses and exceptions are mapped to listener callbacks. Other threads change the loop only
 * through updateParameterGenerator and closeConnection, which cancel the in-flight call.
 */
package com.pelverix.android.push;

import com.squareup.okhttp.internal.Util;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.pelverix.android.open.NPLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushFetchThread extends Thread{

    public interface FetchResultListener{
        public void onPushMessageReceived(String payload);
        public void onAuthorizationFailed();
        public void onServerError(PushClient.FetchTarget targetType);
        public void onConnectionFailed(IOException e, PushClient.FetchTarget fetchType);
        public void onResponseParseFailed(String response, JSONException e, PushClient.FetchTarget fetchType);
        public void onBadRequest(PushClient.FetchTarget fetchType);
        public void onUnknownErrorCode(int code, PushClient.FetchTarget fetchType);
    }

    private static final MediaType JSON_MEDIA_TYPE = MediaType
            .parse("application/json; charset=utf-8");

    /**
     * Three seconds. Only failed answers, unknown hosts and uncancelled IO errors wait this long;
     * successful polls, listen timeouts and parse errors send the next request at once.
     */
    private static final long RETRY_PAUSE_MILLIS = 3000;

    private final FetchResultListener listener;
    private OkHttpClient httpClient = null;
    /**
     * The loop thread sets this for every request, and other threads read it to cancel the request
     * that is waiting.
     */
    private com.squareup.okhttp.Call currentCall = null;

    private PushClient.FetchTarget fetchType;
    /**
     * Volatile, because closeConnection clears it from another thread and the loop must see that
     * at its next check.
     */
    private volatile boolean running = true;
    private final String url;
    private PushClient.RequestParameterGenerator parameterGenerator;

    public PushFetchThread(String url, OkHttpClient httpClient, FetchResultListener listener, PushClient.RequestParameterGenerator parameterGenerator, PushClient.FetchTarget fetchType){
        this.httpClient = httpClient;
        this.url = url;
        this.parameterGenerator = parameterGenerator;
        this.listener = listener;
        this.fetchType = fetchType;
    }

    /**
     * A null generator keeps the old one. When the thread is stopped, nothing is cancelled.
     */
    public final void updateParameterGenerator(PushClient.RequestParameterGenerator parameterGenerator){
        if (parameterGenerator != null){
            this.parameterGenerator = parameterGenerator;
        }

        if (!running) return;

        if (currentCall != null){
            // The cancelled call then fails in run, where the IOException handler sees isCanceled
            // and does not report an error, and the loop builds a new request with the new
            // generator.
            currentCall.cancel();
        }
    }

    public final void closeConnection(){
        NPLog.i("Was request to close connection " + url);

        // A repeated close is a no-op.
        if (!running) return;

        running = false;

        if (currentCall != null){
            currentCall.cancel();
        }
    }

    private void handleListenTimeout(SocketTimeoutException e){
        // A null exception or any message not starting with "failed to connect" means the poll
        // expired with no data, which is only logged. A timeout while connecting is reported as a
        // connection failure, without a pause.
        if (e == null || e.getMessage() == null || !e.getMessage().startsWith("failed to connect")){
            NPLog.d("Listen timeout");
        } else{
            listener.onConnectionFailed(e, fetchType);
        }
    }

    /**
     * Waits before the request that follows a failed answer or connection, unless the thread is
     * stopping.
     */
    private void pauseBeforeRetry(){
        if (!running) return;
        try{
            Thread.sleep(RETRY_PAUSE_MILLIS);
        } catch (InterruptedException e){
            NPLog.d("Retry pause interrupted");
        }
    }

    public final void run(){
        NPLog.i("Connection started " + url);
        // Created once for the whole loop, so a messageAck written after one answer is still
        // present when the generator builds the next request.
        Map<String, Object> params = new HashMap<String, Object>();

        // After closeConnection clears running, the loop ends once the current pass finishes,
        // because pauseBeforeRetry skips its wait then.
        while (running){
            NPLog.d("Opening connection " + url);

            if (parameterGenerator == null){
                NPLog.e("_requestParameterGenerator is null");
                break;
            }

            // The bytes are encoded with the charset from contentType.charset(). If that is null,
            // Util.UTF_8 is used and charset=utf-8 is appended to the type.
            MediaType contentType = JSON_MEDIA_TYPE;
            String content = parameterGenerator.generateParameters(params);
            Charset charset = Util.UTF_8;
            if (contentType != null){
                // JSON_MEDIA_TYPE already names utf-8, so charset() is not null here and the
                // fallback branch is not taken.
                charset = contentType.charset();
                if (charset == null){
                    charset = Util.UTF_8;
                    contentType = MediaType.parse(contentType + "; charset=utf-8");
                }
            }

            final RequestBody body = RequestBody.create(contentType, content.getBytes(charset));


            final Request request = new Request.Builder().url(url).method("POST", body).build();
            currentCall = httpClient.newCall(request);
            String responseBody = null;
            try{
                final Response response = currentCall.execute();
                int status = response.code();
                // The body is read before the status check, so error answers are drained too, and
                // a 200 body stays available to the parse-failure report.
                responseBody = response.body().string();
                response.body().close();

                // 404 and 504 count as connection failures, 401 as an authorization failure, 400
                // as a bad request, and any other 5xx as a server error. Anything else, e.g. 302
                // or 403, is an unknown code. The loop then pauses and issues the next request.
                if (status != 200){
                    if (status == 404){
                        listener.onConnectionFailed(new IOException("Got page not found "), fetchType);
                    } else if (status == 401){
                        listener.onAuthorizationFailed();
                    } else if (status == 400){
                        listener.onBadRequest(fetchType);
                    } else if (status == 504){
                        listener.onConnectionFailed(new IOException("Server timeout"), fetchType);
                    } else if (status >= 500){
                        listener.onServerError(fetchType);
                    } else{
                        listener.onUnknownErrorCode(status, fetchType);
                    }

                    pauseBeforeRetry();
                    continue;
                }

                // The ack is cleared before parsing, so an answer without a valid ack leaves a
                // null messageAck for the next request rather than the previous number.
                Integer messageAck = null;
                params.put("messageAck", messageAck);

                final JSONObject object = new JSONObject(responseBody);
                // A missing or non-integer ack throws JSONException, which reports the whole body
                // as a parse failure. The loop then retries at once.
                int ack = object.getInt("ack");
                // The ack is stored before the messages are read, so it stays even if a later
                // message fails to parse.
                params.put("messageAck", ack);


                final JSONArray messages = object.getJSONArray("messages");
                NPLog.d("Got messages: " + messages.length() + " ack: " + ack);
                for (int i = 0; i < messages.length(); i++){
                    // Each element must hold a "payload" object. If element 2 of 3 lacks one,
                    // element 1 is already delivered, element 3 is not, and the failure goes to
                    // onResponseParseFailed.
                    JSONObject messageContent = messages.getJSONObject(i).getJSONObject("payload");

                    listener.onPushMessageReceived(messageContent.toString());
                }
            } catch (SocketTimeoutException e){
                currentCall.cancel();
                handleListenTimeout(e);
            } catch (JSONException e){
                listener.onResponseParseFailed(responseBody, e, fetchType);
            } catch (InterruptedIOException e){
                currentCall.cancel();
                // A bare "timeout" message, or a SocketTimeoutException cause, is treated as a
                // plain listen timeout. Any other interruption is only logged, and the loop
                // continues at once.
                if (e.getMessage() != null && e.getMessage().compareTo("timeout") == 0){
                    handleListenTimeout(null);
                } else if(e.getCause() instanceof SocketTimeoutException){
                    handleListenTimeout((SocketTimeoutException) e.getCause());
                } else {
                    NPLog.e("Got unknown io exception" + e);
                }
            } catch(UnknownHostException e){
                currentCall.cancel();
                listener.onConnectionFailed(e, fetchType);
                NPLog.d("Got UnknownHostException" + e);
                pauseBeforeRetry();
            }
            catch (IOException e){
                // A call cancelled by closeConnection or a new generator is no failure; a refused
                // or reset connection is reported and waited out like a failed answer.
                final boolean failed = !currentCall.isCanceled();
                currentCall.cancel();
                NPLog.d("Got io exception" + e);
                if (failed){
                    listener.onConnectionFailed(e, fetchType);
                    pauseBeforeRetry();
                }
            }
        }

        NPLog.i("Connection stopped " + url);
        // Also covers leaving through the break for a null generator, so later calls to
        // updateParameterGenerator and closeConnection return early.
        running = false;
    }
}
