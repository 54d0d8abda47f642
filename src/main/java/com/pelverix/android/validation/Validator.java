/*
 * Base class for the validators. validate rejects null unless nullable, then rejects data that is
 * not an instance of the given type, and only then calls the subclass check, which can therefore
 * cast without checking again.
 */
package com.pelverix.android.validation;

abstract public class Validator {
	private final Class<?> type;
	private final boolean nullable;
	
	public Validator(final Class<?> type, final boolean nullable) {
		this.type = type;
		this.nullable = nullable;
	}
	
	public Validator(final Class<?> type) {
		// A shortcut for a validator that rejects null input.
		this (type, false);
	}
	
	final public void validate (final Object data) throws ValidationError {
		if (data == null) {
			if (nullable) {
				return;
			}
			else {
				throw new ValidationError("input is null", null);
			}
		}
		else if (!type.isInstance(data)) {
			throw new ValidationError ("Data has wrong type expected " + type.getName() + " and was " + data.getClass().getName(), data);
		}
		
		check(data);
	}

	abstract protected void check(Object data) throws ValidationError;
	
	final public Class<?> getType (){
		return type;
	}

}
