package ru.privevik.pay.forms.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Both min and max are required attributes.
 */
@Root(name="Number",strict=false)
public class ValidationNumber extends Validation {
	@Attribute
	public double min;
	@Attribute
	public double max;
	
	/**
	 * A null or empty value is treated as 0.0. It passes whenever 0 lies within [min, max]. An
	 * unparsable value fails.
	 */
	public boolean validate(String value) {
		double real = 0.0;
		if ( value != null && !value.equals("") ) { 
			try {
				real = Double.parseDouble(value);
			}catch (Exception ignore){ return false; }
		}
		return real >= min && real <= max;
	}
}
