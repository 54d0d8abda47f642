/*
 * The action a post button performs. Gson maps the JSON strings "0" to "3" onto the constants by
 * their serialized names, and value holds the same number as an int.
 */
package com.pelverix.android.gamestream;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

/**
 * Available stream action types
 * 
 */
public enum NPStreamActionType implements NPGsonSerializable {
    @SerializedName("0") INSTALL(0),
    @SerializedName("1") OPEN_WEB_VIEW(1),
    @SerializedName("2") CREATE_MATCH(2),
    @SerializedName("3") SHARE(3);

    private int value;

    private NPStreamActionType(int value) {
        this.value = value;
    }
}
