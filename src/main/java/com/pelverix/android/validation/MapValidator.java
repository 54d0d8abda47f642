/*
 * Validates a Map by running each registered validator on the value under its key. A missing key
 * yields null, which fails unless that validator is nullable.
 */
package com.pelverix.android.validation;

import java.util.HashMap;
import java.util.Map;

final public class MapValidator extends Validator {
	private final Map<String, Validator> fields = new HashMap<String, Validator>();
	public MapValidator () {
		super(Map.class);
	}
	
	public MapValidator addField (String fieldName, Validator validator) {
		// Registering the same name twice keeps only the latest validator. Returns this so calls
		// can be chained.
		fields.put(fieldName, validator);
		return this;
	}
	
	@Override
	final protected void check(Object data) throws ValidationError {
		Map map = (Map)data;
		
		// Iteration follows HashMap order, so when several fields are invalid, which one gets
		// reported is not fixed.
		for (String fieldName : fields.keySet()) {
			try {
				fields.get(fieldName).validate(map.get(fieldName));
			}
			catch (ValidationError error) {
				throw new ValidationError ("Field " + fieldName + " is not valid - ", map, error);
			}
		}		
	}
	
}
