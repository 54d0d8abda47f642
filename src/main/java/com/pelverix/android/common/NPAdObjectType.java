package com.pelverix.android.common;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

/**
 * The kind of object a stream post stands for. Each constant's code equals its serialized form.
 */
public enum NPAdObjectType implements NPGsonSerializable {

	@SerializedName("0")
	POST(0),

	@SerializedName("1")
	GAME(1);

	private final int code;

	private NPAdObjectType(final int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
