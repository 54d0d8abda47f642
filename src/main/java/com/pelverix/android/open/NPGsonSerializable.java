package com.pelverix.android.open;

/**
 * Marks the SDK's types (mostly enums with @SerializedName constants) that Gson reads and writes.
 */
public interface NPGsonSerializable {
}
