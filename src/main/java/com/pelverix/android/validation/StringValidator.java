/*
 * Checks a string's length against optional bounds, where a null bound turns off that side.
 */
package com.pelverix.android.validation;

final public class  StringValidator extends Validator {
	private final Integer minLength;
	private final Integer maxLength;
	       
	public StringValidator(Integer minLength) {
		super (String.class);
		
		this.minLength = minLength;
		// This constructor applies only the minimum, and a null minLength lets any length pass.
		this.maxLength = null;
	}

	@Override
	final protected void check(Object data) throws ValidationError {
		if (minLength != null) {
			// Example: minLength 3 and "ab" give 2 < 3 and the message "String is too short  |2| <
			// 3".
			if (((String)data).length() < minLength) {
				throw new ValidationError ("String is too short " + " |" + ((String)data).length() + "| < " + minLength, data);
			}
		}
		
		if (maxLength != null) {
			if (((String)data).length() > maxLength) {
				throw new ValidationError ("String is too long " + " |" + ((String)data).length() + "| > " + maxLength, data);
			}
		}		
	}

}
