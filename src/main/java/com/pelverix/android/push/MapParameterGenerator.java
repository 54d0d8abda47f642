package com.pelverix.android.push;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Each call overwrites the "arguments" entry in the caller's map, so every holder of that map sees
 * the latest message parameters. Calls are synchronized, so that the user and game fetch threads
 * never send each other's ack.
 */
public final class MapParameterGenerator implements PushClient.RequestParameterGenerator {
    private Map<String, Map<String, Object>> data;
    public MapParameterGenerator(Map<String, Map<String, Object>> data){
        this.data = data;
    }

    @Override
    public final synchronized String generateParameters(Map<String, Object> messageParameters){
        data.put("arguments", messageParameters);
        final com.google.gson.Gson gson = new com.google.gson.Gson();
        final Type gsonType = new com.google.gson.reflect.TypeToken<Map<String, String>>(){}.getType();
        return gson.toJson(data, gsonType);
    }
}
