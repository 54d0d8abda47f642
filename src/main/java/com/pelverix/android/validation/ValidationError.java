/*
 * A checked exception that carries the value that failed and, optionally, the nested error behind
 * it. Nested validators build a chain from the outer container down to the failing value.
 */
package com.pelverix.android.validation;

final public class ValidationError extends Exception {
	private final Object value;
	
	public ValidationError(final String message, final Object value) {
		super (message);
		
		this.value = value;
	}
	
	public ValidationError(final String message, final Object value, final ValidationError nextError) {
		super (message, nextError);

		this.value = value;
	}
	
	@Override
	final public String toString() {
		// The cause is printed through its own toString, so a nested chain prints every level
		// joined by "due to".
		final String nextMessage = getCause() != null? " due to " + getCause(): "";
		final StringBuilder finalMessage = new StringBuilder("[NPValidationError] ").append(getMessage()).append(" in ").append(this.value).append(nextMessage);
		return finalMessage.toString();
	}

}
