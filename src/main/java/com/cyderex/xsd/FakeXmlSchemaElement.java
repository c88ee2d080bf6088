package com.cyderex.xsd;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * An element declaration that no schema holds, such as the element standing for a type-typed
 * WSDL part.
 */
public class FakeXmlSchemaElement extends XmlSchemaElement {

	/**
	 * A null namespace gives an element without namespace; it occurs once.
	 */
	public FakeXmlSchemaElement(String namespaceUri, String name, QName schemaTypeName, XmlSchemaType type) {
		setName(name);
		// An empty namespace makes XsdHelper.isQualifierRequired treat the element as unqualified.
		setQName(new QName(namespaceUri == null ? "" : namespaceUri, name));
		setSchemaTypeName(schemaTypeName);
		setSchemaType(type);
		// maxOccurs 1 means a node built on this element is never counted as repeated.
		setMinOccurs(1);
		setMaxOccurs(1);
	}
}
