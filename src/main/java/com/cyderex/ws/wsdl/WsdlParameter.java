/*
 * Wraps one web-service parameter's id and XML schema type, taken either from an ObjectInfo or
 * given directly with its schema collection, and builds a display name from them. getName swaps
 * "$" for "/" in the id and may add an array marker from the ObjectInfo's cardinality and a BLOB
 * marker from isBinaryType.
 */
package com.cyderex.ws.wsdl;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.ws.WebServiceParameter;
import com.cyderex.xsd.ObjectInfo;
import com.cyderex.xsd.XsdBaseType;

import org.apache.commons.lang.StringUtils;

/**
 * Represent Web-Service Parameter as described in the WSDL file
 * @see WsdlOperation
 */
public class WsdlParameter implements WebServiceParameter {

	private final String id;
	private final ObjectInfo objectInfo;
	private final XmlSchemaType type;
	private final XmlSchemaCollection schemas;

	/**
	 * Type and schemas are read from objectInfo, so objectInfo must not be null here.
	 */
	WsdlParameter(String id, ObjectInfo objectInfo) {
		this.id = id;
		this.objectInfo = objectInfo;
		this.type = objectInfo.getXmlSchemaType();
		this.schemas = objectInfo.getSchemas();
	}

	/**
	 * objectInfo stays null, so getInfo returns null and getName never adds the array marker.
	 */
	WsdlParameter(String id, XmlSchemaType type, XmlSchemaCollection schemas) {
		this.id = id;
		this.objectInfo = null;
		this.type = type;
		this.schemas = schemas;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		StringBuilder sb = new StringBuilder();
		// Example: id "order$item" with many cardinality and a base64Binary type gives "order/item
		// [array] (BLOB)".
		sb.append(StringUtils.replace(id, "$", "/"));
		if (objectInfo != null && objectInfo.isMaxCardMany()) {
			sb.append(" [array]");
		}
		if (isBinaryType()) {
			sb.append(" (BLOB)");
		}
		return sb.toString();
	}

	public ObjectInfo getInfo() {
		return objectInfo;
	}

	public XmlSchemaType getType() {
		return type;
	}
	
	public boolean isBinaryType() {
		// Complex types and a null type fail this test and count as not binary.
		if (type instanceof XmlSchemaSimpleType) {
			// The base type is resolved against the schema collection, so restrictions of
			// base64Binary or hexBinary also count as binary.
			XsdBaseType baseType = XsdBaseType.get((XmlSchemaSimpleType) type, schemas);
			if (XsdBaseType.BASE64BINARY.equals(baseType) || XsdBaseType.HEXBINARY.equals(baseType)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return getName();
	}

}
