/*
 * Binds the form element: its two attributes and the Input elements listed directly under it,
 * ignoring other content.
 */
package ru.privevik.pay.forms.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Form {
	@Attribute public String layoutOrientation;
	@Attribute public String technology;
	@ElementList(entry="Input", inline=true) public List<Input> inputs;
}
