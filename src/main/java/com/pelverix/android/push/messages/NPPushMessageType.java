package com.pelverix.android.push.messages;

/**
 * The kind of a push message, read from the "messageType" of its payload.
 */
public enum NPPushMessageType {

	TEST_DEVICE_TOKEN("test_device_token"),

	BUDDY_REQUEST("buddy_request"),

	BUDDY_REQUEST_APPROVED("buddy_request_approved"),

	CHALLENGE_INVITE("challenge_invite"),

	CHALLENGE_OVER("challenge_over"),

	/**
	 * A wire value none of the above knows; shown as a general message, never as a notification.
	 */
	UNKNOWN("unknown");

	private final String wireValue;

	NPPushMessageType(final String wireValue) {
		this.wireValue = wireValue;
	}

	/**
	 * Never null: a value outside the known ones gives UNKNOWN.
	 */
	public static NPPushMessageType fromString(final String value) {
		for (NPPushMessageType type : values()) {
			if (type.wireValue.equalsIgnoreCase(value)) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
