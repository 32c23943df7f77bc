/*
 * Accepts a value only when it equals one of the Value entries, using equals, so matching is
 * case-sensitive and an empty list rejects everything.
 */
package ru.privevik.pay.forms.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="Enum",strict=false)
public class ValidationEnum extends Validation {
	@ElementList(inline=true,entry="Value")
	public List<String> values;
	
	public boolean validate(String value) {
		for (String each : values) {
			if ( each.equals(value) ) {
				return true;
			}
		}
		return false;
	}
}
