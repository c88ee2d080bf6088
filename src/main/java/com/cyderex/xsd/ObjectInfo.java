package com.cyderex.xsd;

import java.util.Collections;
import java.util.List;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * The schema path of one parameter: the containers from the root element down to the leaf's
 * parent, and the leaf element or attribute with its type.
 */
public class ObjectInfo {

	private final List<XmlSchemaElement> parentContainers;
	private final XmlSchemaObject xmlSchemaObject;
	/**
	 * May be null when the type cannot be found. For an attribute it is only ever a simple type.
	 */
	private final XmlSchemaType xmlSchemaType;
	private final XmlSchemaCollection schemas;
	/**
	 * For a leaf element, taken from the declared particle's maxOccurs. Always false for
	 * attributes.
	 */
	private final boolean maxCardMany;

	public ObjectInfo(List<XmlSchemaElement> parentContainers, XmlSchemaObject xmlSchemaObject, XmlSchemaType xmlSchemaType, XmlSchemaCollection schemas, boolean maxCardMany) {
		// A read-only view, not a copy, so the caller must not change the list afterwards.
		this.parentContainers = Collections.unmodifiableList(parentContainers);
		this.xmlSchemaObject = xmlSchemaObject;
		this.xmlSchemaType = xmlSchemaType;
		this.schemas = schemas;
		this.maxCardMany = maxCardMany;
	}

	/**
	 * Empty when the root element itself is the leaf.
	 */
	public List<XmlSchemaElement> getParentContainers() {
		return parentContainers;
	}

	public XmlSchemaObject getXmlSchemaObject() {
		return xmlSchemaObject;
	}

	public XmlSchemaType getXmlSchemaType() {
		return xmlSchemaType;
	}

	public XmlSchemaCollection getSchemas() {
		return schemas;
	}

	/**
	 * @return true if the leaf element may occur more than once
	 */
	public boolean isMaxCardMany() {
		return maxCardMany;
	}
}
