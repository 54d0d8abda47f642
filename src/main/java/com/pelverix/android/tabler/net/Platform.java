/*
 * Numeric platform codes, one of which goes into the connect payload; fromCode returns null for a
 * code not listed.
 */
package com.pelverix.android.tabler.net;

enum Platform {
    iOS(0),
    Android(1),
    ;

    private final int code;

    private Platform( int code ){
        this.code = code;
    }


    public final int getCode() {
        return code;
    }

    public static Platform fromCode( int code ){
        for( Platform v : values() ){
            if( v.code == code ){
                return v;
            }
        }

        return null;
    }
}
