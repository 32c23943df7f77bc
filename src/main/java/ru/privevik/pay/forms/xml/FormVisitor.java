package ru.privevik.pay.forms.xml;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Visitor;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeMap;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Tells Simple XML which class reads each part of a service description: an input by its type
 * attribute (type="digits" is an InputDigits; an unknown type stays a plain Input, which draws
 * nothing), a validation rule by its element name, the name in the rule's @Root. A description is
 * read with new Persister(new VisitorStrategy(new FormVisitor())).read(Service.class, xml).
 */
public class FormVisitor implements Visitor {
	private static final Class<?>[] VALIDATIONS = { ValidationDate.class, ValidationEnum.class, ValidationLength.class,
			ValidationNumber.class, ValidationOr.class, ValidationRegEx.class };

	@Override
	public void read(Type type, NodeMap<InputNode> node) throws Exception {
		String name = null;
		if (type.getType() == Input.class && node.get("type") != null) {
			String kind = node.get("type").getValue();
			name = Input.class.getName() + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
			try {
				Class.forName(name);
			} catch (ClassNotFoundException e) {
				name = null;
			}
		} else if (type.getType() == Validation.class) {
			for (Class<?> validation : VALIDATIONS) {
				if (validation.getAnnotation(Root.class).name().equals(node.getName())) name = validation.getName();
			}
		}
		if (name != null) node.put("class", name);
	}

	@Override
	public void write(Type type, NodeMap<OutputNode> node) {
	}
}
