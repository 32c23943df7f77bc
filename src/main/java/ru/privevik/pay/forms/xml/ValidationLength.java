/*
 * Accepts a non-null value whose length lies within [min, max], both inclusive; absent attributes
 * default to 0 and 1, so an unconfigured rule takes zero or one character.
 */
package ru.privevik.pay.forms.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="Length",strict=false)
public class ValidationLength extends Validation {  
	@Attribute(required=false)
	public int min = 0;
	@Attribute(required=false)
	public int max = 1;
	
	public boolean validate(String value) {
		if ( value != null ) { 
			return value.length()>=min && value.length()<=max;
		}else{
			return false;
		}
	}  
}
