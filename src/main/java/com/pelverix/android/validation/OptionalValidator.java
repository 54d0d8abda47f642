package com.pelverix.android.validation;

/**
 * Lets null through and hands anything else to the wrapped validator.
 */
final public class OptionalValidator extends Validator {

	final private Validator inner;

	public OptionalValidator(Validator inner) {
		super (inner.getType(), true);

		this.inner = inner;
	}

	@Override
	final protected void check(Object data) throws ValidationError {
		inner.validate(data);
	}

}
