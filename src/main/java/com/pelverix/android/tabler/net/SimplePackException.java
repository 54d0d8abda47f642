/*
 * Checked error thrown by the message codec; it keeps the offending value, and toString formats a
 * ByteBuffer payload with NetUtils.toHex and anything else with String.valueOf.
 */
package com.pelverix.android.tabler.net;

import java.nio.ByteBuffer;

final class SimplePackException extends Exception {

    private final Object _payload;

    public SimplePackException( String errorMessage , Object payload ){
        super(errorMessage);

        _payload = payload;
    }

    @Override
    public final String toString() {
        return "[NPSimplePackError] " + getMessage() + " in " + (_payload instanceof ByteBuffer ? NetUtils.toHex((ByteBuffer) _payload) : String.valueOf(_payload));
    }
}
