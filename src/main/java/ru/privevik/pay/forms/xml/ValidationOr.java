/*
 * Accepts a value when any nested rule accepts it and stops at the first match; a missing or empty
 * list of rules rejects every value.
 */
package ru.privevik.pay.forms.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="OR",strict=false)
public class ValidationOr extends Validation {
	@ElementList(name="Validation")
	public List<Validation> validations;
	
	public boolean validate(String value) {
		if ( validations != null ) {
			for ( Validation each : validations ) {
				if ( each.validate(value) ) {
					return true;
				}
			}
		}
		return false;
	}
}
