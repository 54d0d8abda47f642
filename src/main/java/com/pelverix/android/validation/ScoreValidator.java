/*
 * Validates scores by type alone: any Float value passes, since check adds no rule.
 */
package com.pelverix.android.validation;

/**
 * Scores travel as Float.
 */
final public class ScoreValidator extends Validator {

	public ScoreValidator() {
		super (Float.class);
	}

	@Override
	final protected void check(Object data) throws ValidationError {
	}

}
