package com.pelverix.android.http;

/**
 * Thrown to indicate an error parsing JSON.
 *
 */
public final class JsonParseException extends Exception{
    /**
     * Lets callers handle every JSON failure through one checked type, with the underlying
     * exception kept as the cause.
     */
    public JsonParseException(Throwable t){
        super(t);
    }
}
