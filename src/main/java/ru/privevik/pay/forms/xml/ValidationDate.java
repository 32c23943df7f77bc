package ru.privevik.pay.forms.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Compares values as plain strings, not as parsed dates.
 */
@Root(name="Date",strict=false)
public class ValidationDate extends Validation {
	@Attribute
	public String format;
	@Attribute(required=false)
	public String min;
	@Attribute(required=false)
	public String max;
	
	/**
	 * This is a lexicographic check against min and max. It matches date order only when value,
	 * min and max all share the same fixed-width format. An absent min or max sets no bound.
	 */
	public boolean validate(String value) {
		return (min == null || value.compareTo(min) >= 0) && (max == null || value.compareTo(max) <= 0);
	}
}
