/*
 * Produces an HMAC-SHA256 tag for a payload with a key that joins the user id, the sequence
 * number, the product key and the session token, so each sequence number gives a different key. A
 * new Mac is created and keyed on every sign call.
 */
package com.pelverix.android.tabler.net;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class MessageSigner {

    private final String userId;
    private final String sessionToken;
    private final String productKey;

    public MessageSigner( String userId , String sessionToken , String productKey ){
        this.userId = userId;
        this.sessionToken = sessionToken;
        this.productKey = productKey;
    }

    public final byte[] sign( int sequence, byte[] payload) throws InvalidKeyException, NoSuchAlgorithmException {
        // For userId "u", sequence 7, productKey "p" and token "t" the key string is "u-7-p-t";
        // getBytes then uses the platform default charset.
        final String key = String.format("%s-%d-%s-%s", userId, sequence, productKey, sessionToken);

        final SecretKeySpec secretKey = new SecretKeySpec( key.getBytes(), "HmacSHA256");
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(secretKey);

        return mac.doFinal(payload);
    }

    @Override
    public final String toString() {
        return "NPTablerMessageSigner{" +
                "_userId='" + userId + '\'' +
                ", _sessionToken='" + sessionToken + '\'' +
                ", _productKey='" + productKey + '\'' +
                '}';
    }
}
