package com.pelverix.android.gamestream;

import com.c.a.a.ac;
import com.pelverix.android.open.NPGsonSerializable;

/**
 * Available stream action types
 * 
 */
public enum NPStreamActionType implements NPGsonSerializable {
    /**
     * Each constant's annotation string equals its constructor code. Keep both in step when adding
     * a constant.
     */
    @ac(a = "0") INSTALL(0),
    @ac(a = "1") OPEN_WEB_VIEW(1),
    @ac(a = "2") CREATE_MATCH(2),
    @ac(a = "3") SHARE(3);

    private int value;

    private NPStreamActionType(int value) {
        this.value = value;
    }
}
