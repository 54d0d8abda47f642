/*
 * Checks a List's size bounds, then checks each element with an optional item validator, wrapping
 * an element's failure with that element's index.
 */
package com.pelverix.android.validation;

import java.util.List;

final public class ListValidator extends Validator {

	private final Validator itemValidator;
	private final Integer minSize;
	private final Integer maxSize;
	       
	public ListValidator(Validator itemValidator) {
		super (List.class);
		
		this.itemValidator = itemValidator;
		// This constructor leaves both bounds null, so the size checks below are skipped.
		this.minSize = null;
		this.maxSize = null;
	}

	@Override
	final protected void check(Object data) throws ValidationError {
		final List<?> list = (List<?>) data;
		if (minSize != null) {
			if (list.size() < minSize) {
				throw new ValidationError ("Wrong size |" + list.size() + "| < " + minSize, data);
			}
		}		
		
		if (maxSize != null) {
			if (list.size() > maxSize) {
				throw new ValidationError ("Wrong size |" + list.size() + "| > " + maxSize, data);
			}
		}
		
		// With a null item validator only the size checks apply, and elements are never inspected.
		if (itemValidator == null) {
			return;
		}
		
		for (int i = 0; i < list.size(); i++) {
			try {
				itemValidator.validate(list.get(i));
			}
			catch (ValidationError error) {
				// The element's error becomes the cause, so toString names the member index and
				// then the inner message after "due to".
				throw new ValidationError("Failed failed for member " + i, data, error);
			}
		}
	}
	

}
