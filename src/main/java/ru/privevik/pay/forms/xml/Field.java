/*
 * Binds one field description from form XML: name, type, optional title and validation list, with
 * use defaulting to required when the attribute is absent; strict=false skips unknown XML content.
 */
package ru.privevik.pay.forms.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Field {
    public enum Use { required, optional };
	
	@Attribute public String name;
	@Attribute public String type;
	@Attribute(required=false) public Use use = Use.required;
	@Element(name="Title", required=false) public String title;
	@ElementList(name="Validation", required=false) public List<Validation> validations;
	
}
