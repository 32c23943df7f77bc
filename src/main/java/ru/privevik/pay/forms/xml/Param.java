/*
 * Name-value pair read from XML: name is a required attribute, value the optional element text,
 * type an optional attribute; getName gives the entry's key.
 */
package ru.privevik.pay.forms.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.util.Entry;

@Root(strict = false)
public class Param implements Entry {

	@Attribute public String name;
	@Text(required = false) public String value;
	@Attribute(required = false) public String type;

	@Override public String getName() {
		return name;
	}
	
}
