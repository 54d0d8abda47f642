/*
 * Carries an object for context alongside the text. TablerUdpMessage passes itself, so toString
 * appends the failing message's header fields after the text.
 */
package com.pelverix.android.udp.message;

/**
 * Exception thrown on message parsing issue.
 */
public final class UdpMessageParsingException
        extends Exception {

    private final Object details;

    /**
     * C'director.
     */
    public UdpMessageParsingException(final String message, final Object details) {
        super(message);
        this.details = details;
    }

    @Override
    public final String toString() {
        final StringBuffer sb = new StringBuffer("[NPUdpMessageParsingException] ");
        sb.append(this.getMessage()).append(" in ").append(this.details.toString());
        return sb.toString();
    }
}
