/*
 * XML-mapped description of a service: title, short title and a list of logo icons, all optional,
 * with unknown elements ignored since strict is false.
 */
package ru.privevik.pay.forms.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ServiceDescription {

	@Element(name = "Title", required = false) public String title;
	@Element(name = "ShortTitle", required = false) public String shortTitle;
	@ElementList(name = "Logo", required = false) public List<Icon> logos;
}
