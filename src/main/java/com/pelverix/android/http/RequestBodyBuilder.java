package com.pelverix.android.http;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the request body once the advertising ID is known, then passes it to the response
 * handler.
 */
final class RequestBodyBuilder implements AdvertisingIdProvider.AdvertisingIdCallback {

    private final WebServiceProvider provider;
    private final Map arguments;
    private final WebServiceProvider.RequestBodyHandler callback;

    RequestBodyBuilder(final WebServiceProvider provider, final Map arguments, final WebServiceProvider.RequestBodyHandler callback) {
        this.provider = provider;
        this.arguments = arguments;
        this.callback = callback;
    }

    @Override
    public void onResult(final String adid) {
        // Copy the static params map and its sections for this request, so what is put in
        // them below stays in this request's body.
        final Map<String, Map<String, Object>> paramsCopy = new HashMap<String, Map<String, Object>>();
        for (final Map.Entry<String, Map<String, Object>> section : this.provider.params.entrySet()) {
            paramsCopy.put(section.getKey(), new HashMap<String, Object>(section.getValue()));
        }

        // Add custom arguments to params
        if (arguments != null) {
            // The caller's map is stored as is, without a copy.
            paramsCopy.put("arguments", arguments);
        }
        if (!TextUtils.isEmpty(adid)) {
            // An empty adid sends no ID.
            paramsCopy.get("ads").put("googleAdId", adid);
        }
        // Add session information if existing/applicable
        WebServiceProvider.addSessionInfo(paramsCopy);

        final Gson gson = new Gson();
        final Type genericType = new StringMapTypeToken().getType();
        final String jsonString = gson.toJson(paramsCopy, genericType);

        JSONObject json;
        try {
            // If the serialized string is not valid JSON, the handler is never called, so the
            // request is not sent and its callback receives nothing.
            json = new JSONObject(jsonString);
            this.callback.handle(json);
        } catch (final JSONException e) {
            // Not much we can do here
        }
    }
}
