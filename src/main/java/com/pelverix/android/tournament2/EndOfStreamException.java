package com.pelverix.android.tournament2;

/**
 * The peer closed the stream: a read returned -1.
 */
public final class EndOfStreamException extends Exception {

	private static final long serialVersionUID = 1L;

	public EndOfStreamException() {
		super("End of stream");
	}
}
