/*
 * Base type for form validation rules read from XML; on its own it logs the rule's message and
 * accepts every value.
 */
package ru.privevik.pay.forms.xml;

import android.util.Log;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Validation {
	@Attribute(required=false)
	public String message;
	
	public boolean validate(String value) {
		Log.v("payments", "Validation implementation not found: " + message);
		return true;
	}
}
