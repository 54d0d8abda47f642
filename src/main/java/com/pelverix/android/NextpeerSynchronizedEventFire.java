package com.pelverix.android;

/**
 * Why a synchronized event fired.
 */
public enum NextpeerSynchronizedEventFire {

	/**
	 * Every player registered to the event.
	 */
	ALL_REACHED,

	/**
	 * The event had already fired before this player registered.
	 */
	ALREADY_FIRED,

	/**
	 * The timeout passed before every player registered.
	 */
	TIMEOUT
}
