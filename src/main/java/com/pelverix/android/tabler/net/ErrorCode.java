/*
 * Maps integer error codes received from the server to named constants; fromCode returns null for
 * any code not listed.
 */
package com.pelverix.android.tabler.net;

public enum ErrorCode{
    GAME_OVER(200)
    ;

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public static ErrorCode fromCode(int code){
        for( ErrorCode v : values() ){
            if( v.code == code ){
                return v;
            }
        }

        return null;
    }
}
