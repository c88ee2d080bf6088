package com.cyderex.xsd.xml;

import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.objects.ByteArrayBinaryObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Base of the XML documents that are built or read after the schemas: element lookup and creation
 * by schema declaration, and values written and read as XML Schema text.
 */
public abstract class AbstractSchemaAwareXmlDocument {

	protected final XmlSchemaCollection schemas;

	protected AbstractSchemaAwareXmlDocument(XmlSchemaCollection schemas) {
		this.schemas = schemas;
	}

	/**
	 * @return the name and namespace of the element or attribute, references resolved, no prefix
	 */
	protected QName getDom4jQName(XmlSchemaObject xmlSchemaObject) {
		javax.xml.namespace.QName qName = null;
		if (xmlSchemaObject instanceof XmlSchemaElement) {
			XmlSchemaElement element = (XmlSchemaElement) xmlSchemaObject;
			// For a reference, the referenced name gives the global element's name and namespace.
			qName = (element.getRefName() != null) ? element.getRefName() : element.getQName();
		} else if (xmlSchemaObject instanceof XmlSchemaAttribute) {
			XmlSchemaAttribute attribute = (XmlSchemaAttribute) xmlSchemaObject;
			qName = (attribute.getRefName() != null) ? attribute.getRefName() : attribute.getQName();
		}
		return toDom4jQName(qName);
	}

	protected QName toDom4jQName(javax.xml.namespace.QName qName) {
		// No prefix is set. dom4j QName equality compares local name and namespace URI, so parsed
		// elements with any prefix still match.
		return QName.get(qName.getLocalPart(), qName.getNamespaceURI());
	}

	/**
	 * @return the first child of the declared name, added when missing
	 */
	protected Element locateElement(Branch branch, XmlSchemaElement xmlSchemaElement) {
		return locateElement(branch, xmlSchemaElement, 0);
	}

	/**
	 * @return the index-th child (from 0) of the declared name; the missing ones are added
	 */
	protected Element locateElement(Branch branch, XmlSchemaElement xmlSchemaElement, int index) {
		QName qName = getDom4jQName(xmlSchemaElement);
		List<Element> elements = new ArrayList<>();
		// Only elements with exactly this name and namespace count. Text and comment nodes are
		// skipped.
		for (Node node : branch.content()) {
			if (node instanceof Element && qName.equals(((Element) node).getQName())) {
				elements.add((Element) node);
			}
		}
		// Missing earlier positions are filled with empty elements. Index 2 with one existing
		// match adds two.
		while (elements.size() <= index) {
			// addElement appends at the end of the branch, so fixBranch is needed afterwards to
			// restore the declared order.
			elements.add(branch.addElement(qName));
		}
		return elements.get(index);
	}

	/**
	 * @return false, with nothing written, for a null value
	 */
	protected boolean setText(Element element, Object value, XmlSchemaElement xmlSchemaElement, XmlSchemaSimpleType type) throws Exception {
		if (value == null) {
			return false;
		}
		// setText replaces any text the element already had.
		element.setText(toText(value, type));
		return true;
	}

	protected void setAttribute(Element element, XmlSchemaAttribute attribute, XmlSchemaSimpleType type, Object value) throws Exception {
		if (value != null) {
			// Adding an attribute that is already present replaces its value. A null value writes
			// nothing.
			element.addAttribute(getDom4jQName(attribute), toText(value, type));
		}
	}

	/**
	 * Puts the child elements in the order the type declares, down through children of complex
	 * type; children the type does not declare follow in their own order.
	 */
	protected void fixBranch(Element element, XmlSchemaComplexType type) {
		// Works on a copy because the loop below detaches the element's own children.
		List<Element> children = new ArrayList<>(element.elements());
		List<Element> ordered = new ArrayList<>();
		for (XmlSchemaElement declared : XsdHelper.getChildElements(type, schemas)) {
			QName qName = getDom4jQName(declared);
			XmlSchemaType declaredType = XsdHelper.getType(declared, schemas);
			// All children of one declared name are taken together, so repeated elements stay
			// grouped in document order.
			for (Iterator<Element> i = children.iterator(); i.hasNext();) {
				Element child = i.next();
				if (qName.equals(child.getQName())) {
					i.remove();
					ordered.add(child);
					// Nested children of complex type are ordered as well. The recursion follows
					// the document, so its depth is finite.
					if (declaredType instanceof XmlSchemaComplexType) {
						fixBranch(child, (XmlSchemaComplexType) declaredType);
					}
				}
			}
		}
		// Children the type does not declare come after all declared ones.
		ordered.addAll(children);
		for (Element child : ordered) {
			// dom4j refuses to add a node that still has a parent, so each child is detached
			// first.
			child.detach();
			element.add(child);
		}
	}

	/**
	 * @return the first child of the declared name, or null for a null parent or none
	 */
	protected Element getElement(Element parent, XmlSchemaElement xmlSchemaElement) {
		List<Element> elements = getElements(parent, xmlSchemaElement);
		return elements.isEmpty() ? null : elements.get(0);
	}

	protected List<Element> getElements(Element parent, XmlSchemaElement xmlSchemaElement) {
		List<Element> elements = new ArrayList<>();
		if (parent != null) {
			elements.addAll(getChildren(parent, getDom4jQName(xmlSchemaElement)));
		}
		return elements;
	}

	/**
	 * @return the elements reached from the parent by following the names of the path, through
	 *         every repetition of each step
	 */
	protected List<Element> getElements(Element parent, XmlSchemaElement xmlSchemaElement, List<QName> path) {
		List<Element> elements = new ArrayList<>();
		if (parent != null) {
			// An empty path returns the parent alone. A null parent gives an empty result for any
			// path.
			elements.add(parent);
		}
		for (QName qName : path) {
			List<Element> next = new ArrayList<>();
			for (Element element : elements) {
				// Each step fans out: two "line" elements, each with two "item" children, give
				// four elements.
				next.addAll(getChildren(element, qName));
			}
			elements = next;
		}
		return elements;
	}

	/**
	 * Children are matched by name and namespace, else by local name alone.
	 */
	private static List<Element> getChildren(Element parent, QName qName) {
		List<Element> children = new ArrayList<>();
		for (Element child : parent.elements()) {
			if (qName.equals(child.getQName())) {
				children.add(child);
			}
		}
		// The local-name fallback runs only when nothing matches exactly, so exact matches always
		// win. It lets documents with another or no namespace still be read.
		if (children.isEmpty()) {
			for (Element child : parent.elements()) {
				if (qName.getName().equals(child.getName())) {
					children.add(child);
				}
			}
		}
		return children;
	}

	/**
	 * @return the attribute value converted like element text (the text where it does not
	 *         convert), or null when absent
	 */
	protected Object getValue(Element element, XmlSchemaAttribute attribute) {
		QName qName = getDom4jQName(attribute);
		Attribute found = element.attribute(qName);
		if (found == null) {
			// Falls back to the attribute by local name, since attributes in documents are often
			// unqualified.
			found = element.attribute(qName.getName());
		}
		if (found == null) {
			return null;
		}
		try {
			// An unknown base type yields the raw text.
			return XsdBaseTypeConverters.toJavaValue(XsdBaseType.get(XsdHelper.getType(attribute, schemas), schemas), found.getValue());
		} catch (Exception e) {
			// A value that does not convert, such as "abc" for an int, comes back as its text and
			// does not throw.
			return found.getValue();
		}
	}

	/**
	 * Strings are written as they are; binaries, dates and numbers as the type's base type wants.
	 */
	private String toText(Object value, XmlSchemaSimpleType type) throws Exception {
		// May be null. Then binaries are written as base64 and dates as full date-times.
		XsdBaseType baseType = XsdBaseType.get(type, schemas);
		if (value instanceof ByteArrayBinaryObject) {
			byte[] bytes = ((ByteArrayBinaryObject) value).getBytes();
			// Every type but hexBinary, unknown ones included, gets base64.
			if (baseType != XsdBaseType.HEXBINARY) {
				return Base64.getEncoder().encodeToString(bytes);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Two uppercase digits per byte. A negative byte is written unsigned, so -1 gives
				// "FF".
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		}
		if (value instanceof Date || value instanceof Calendar) {
			GregorianCalendar calendar = new GregorianCalendar();
			if (value instanceof Calendar) {
				// A Calendar keeps its own zone. A Date has none, so it takes the default zone of
				// the new calendar.
				calendar.setTimeZone(((Calendar) value).getTimeZone());
				calendar.setTimeInMillis(((Calendar) value).getTimeInMillis());
			} else {
				calendar.setTime((Date) value);
			}
			XMLGregorianCalendar xmlCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
			// Whole seconds are written without a fraction: "12:00:00" rather than "12:00:00.000".
			if (xmlCalendar.getMillisecond() == 0) {
				xmlCalendar.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
			}
			if (baseType == XsdBaseType.DATE) {
				// Only year, month and day remain for date. The zone is dropped here but kept for
				// time and dateTime.
				xmlCalendar.setTime(DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED);
				xmlCalendar.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
			} else if (baseType == XsdBaseType.TIME) {
				xmlCalendar.setYear(DatatypeConstants.FIELD_UNDEFINED);
				xmlCalendar.setMonth(DatatypeConstants.FIELD_UNDEFINED);
				xmlCalendar.setDay(DatatypeConstants.FIELD_UNDEFINED);
			}
			return xmlCalendar.toXMLFormat();
		}
		if (value instanceof BigDecimal) {
			// Plain notation avoids exponents: 1E+3 is written "1000".
			return ((BigDecimal) value).toPlainString();
		}
		// Strings, booleans and other numbers are written with toString, so Boolean.TRUE gives
		// "true".
		return value.toString();
	}
}
