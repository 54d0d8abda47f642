/*
 * Adds a named value rule on top of IntegerValidator's own checks, and puts the rule's name in the
 * error when a value is rejected.
 */
package com.pelverix.android.validation;

final public class RestrictedIntegerValidator extends IntegerValidator {

	abstract static public class ValueRule{
		private final String name;
		
		protected ValueRule(String name) {
			this.name = name;
		}
		
		abstract public boolean isAllowed (int value);
		
		final public String getName() {
			return name;
		}
	}
	
	final private ValueRule valueRule;
	
	public RestrictedIntegerValidator(ValueRule valueRule) {
		super ();
		
		this.valueRule = valueRule;
	}

	@Override
	final public void check(Object data) throws ValidationError {
		// The parent check runs first, so its errors take precedence over the rule, and the cast
		// below expects an Integer.
		super.check(data);
		
		if (!valueRule.isAllowed(((Integer)(data)).intValue())) {
			throw new ValidationError ("Not allowed value in " + valueRule.getName(), data);
		}		
	}

}
