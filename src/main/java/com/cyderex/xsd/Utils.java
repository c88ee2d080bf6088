package com.cyderex.xsd;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * dom4j helpers.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * @return a deep copy of the element, attributes and content, under the given name
	 */
	public static Element createCopy(Element element, QName qName) {
		// The copy has no parent or document, so it can be added under any branch.
		Element copy = DocumentFactory.getInstance().createElement(qName);
		copy.appendAttributes(element);
		copy.appendContent(element);
		return copy;
	}
}
