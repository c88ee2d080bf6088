/*
 * Names the XML Schema built-in types, each with its qualified name in the XML Schema namespace,
 * and indexes them by that name. get walks a simple type's restriction chain until it reaches a
 * name in that index. A derived type therefore maps to its nearest built-in ancestor, which the
 * converters and writers use to pick the text form.
 */
package com.cyderex.xsd;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * The XML Schema built-in types.
 */
public enum XsdBaseType {

	ANYTYPE("anyType"), ANYSIMPLETYPE("anySimpleType"),
	STRING("string"), NORMALIZEDSTRING("normalizedString"), TOKEN("token"), LANGUAGE("language"),
	NAME("Name"), NCNAME("NCName"), ID("ID"), IDREF("IDREF"), IDREFS("IDREFS"), ENTITY("ENTITY"),
	ENTITIES("ENTITIES"), NMTOKEN("NMTOKEN"), NMTOKENS("NMTOKENS"), ANYURI("anyURI"), QNAME("QName"),
	NOTATION("NOTATION"),
	BOOLEAN("boolean"),
	DECIMAL("decimal"), INTEGER("integer"), NONPOSITIVEINTEGER("nonPositiveInteger"),
	NEGATIVEINTEGER("negativeInteger"), NONNEGATIVEINTEGER("nonNegativeInteger"),
	POSITIVEINTEGER("positiveInteger"), UNSIGNEDLONG("unsignedLong"), LONG("long"), INT("int"),
	SHORT("short"), BYTE("byte"), UNSIGNEDINT("unsignedInt"), UNSIGNEDSHORT("unsignedShort"),
	UNSIGNEDBYTE("unsignedByte"), FLOAT("float"), DOUBLE("double"),
	DURATION("duration"), DATETIME("dateTime"), DATE("date"), TIME("time"), GYEARMONTH("gYearMonth"),
	GYEAR("gYear"), GMONTHDAY("gMonthDay"), GDAY("gDay"), GMONTH("gMonth"),
	HEXBINARY("hexBinary"), BASE64BINARY("base64Binary");

	public static final String NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema";

	private static final Map<QName, XsdBaseType> valuesByQName = new HashMap<>();

	static {
		// Enum constants are built before this block runs, so values() is complete here; the
		// constructor could not fill the map, which is still null while constants are created.
		for (XsdBaseType value : values()) {
			valuesByQName.put(value.qName, value);
		}
	}

	public final QName qName;

	private XsdBaseType(String localName) {
		this.qName = new QName(NAMESPACE_URI, localName);
	}

	/**
	 * Follows restriction bases, inline or by name through the collection, until a built-in type is
	 * reached; null for lists, unions and types that cannot be followed.
	 */
	public static XsdBaseType get(XmlSchemaSimpleType type, XmlSchemaCollection schemas) {
		XmlSchemaType current = type;
		while (current instanceof XmlSchemaSimpleType) {
			// An anonymous type has no name, and HashMap.get(null) gives null, so such a type goes
			// on to its restriction. Built-in derived types such as xs:int match at once as INT,
			// without walking down to decimal.
			XsdBaseType baseType = valuesByQName.get(current.getQName());
			if (baseType != null) {
				return baseType;
			}
			Object content = ((XmlSchemaSimpleType) current).getContent();
			// List and union types have no restriction content, so they have no single base type.
			if (!(content instanceof XmlSchemaSimpleTypeRestriction)) {
				return null;
			}
			XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) content;
			if (restriction.getBaseType() != null) {
				// For a named type restricting xs:decimal, the first pass misses, and the base is
				// then found by name. The second pass then returns DECIMAL.
				current = restriction.getBaseType();
			} else if (restriction.getBaseTypeName() != null) {
				// Built-in types are part of every collection, so they are found by name too.
				current = schemas.getTypeByQName(restriction.getBaseTypeName());
			} else {
				return null;
			}
		}
		// Reached when the lookup gives null or a complex type.
		return null;
	}
}
