/*
 * Validator.validate first rejects null and anything that is not a byte array; check then compares
 * the length with minLength, which is fixed at 0 here.
 */
package com.pelverix.android.validation;

final public class ByteArrayValidator extends Validator {

	final private int minLength = 0;
	
	public ByteArrayValidator() {
		super (byte[].class);
	}

	@Override
	final protected void check(Object data) throws ValidationError {
		if (((byte[])data).length < minLength) {
			throw new ValidationError (" |" + ((byte[])data).length + "| < " + minLength, data);
		}		
	}
	
}
