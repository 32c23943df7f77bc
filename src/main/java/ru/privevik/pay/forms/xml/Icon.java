/*
 * Binds an icon element, keeping only its size attribute.
 */
package ru.privevik.pay.forms.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Icon {
	@Attribute public String size;
}
