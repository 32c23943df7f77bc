/*
 * Accepts a value only when the element text, used as a regex, matches the whole string; null on
 * either side fails.
 */
package ru.privevik.pay.forms.xml;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name="Regex",strict=false)
public class ValidationRegEx extends Validation {
	@Text
	public String value;
	
	public boolean validate(String source) {
		String regex = this.value;
		return regex != null && source != null && source.matches(regex);
	}
}
