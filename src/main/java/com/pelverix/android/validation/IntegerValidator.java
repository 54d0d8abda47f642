package com.pelverix.android.validation;

public class IntegerValidator extends Validator {

	public IntegerValidator() {
		super (Integer.class);
	}

	/**
	 * Any Integer passes; subclasses narrow the allowed values.
	 */
	@Override
	protected void check(Object data) throws ValidationError {
	}

}
