/*
 * Wraps a body parameter id together with its schema information from ObjectInfo and builds a
 * display name from both. getName turns "$" separators into "/" and adds markers taken from the
 * cardinality flag and from isBinaryType, which resolves a simple type's XSD base type against the
 * schemas held by the same ObjectInfo.
 */
package com.cyderex.ws.wadl;

import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.ObjectInfo;
import com.cyderex.xsd.XsdBaseType;

import org.apache.commons.lang.StringUtils;

public class BodyParameter {

    private final String id;

    private final ObjectInfo objectInfo;

    BodyParameter(String id, ObjectInfo objectInfo) {
        this.id = id;
        this.objectInfo = objectInfo;
    }

    public String getId() {
        return id;
    }

    /**
     * For id "order$item" with many cardinality and a base64Binary simple type, the result is
     * "order/item [array] (BLOB)".
     */
    public String getName() {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.replace(this.id, "$", "/"));
        if (objectInfo != null && objectInfo.isMaxCardMany()) {
            sb.append(" [array]");
        }
        if (objectInfo != null && isBinaryType()) {
            sb.append(" (BLOB)");
        }

        return sb.toString();
    }

    public ObjectInfo getInfo() {
        return objectInfo;
    }

    public XmlSchemaType getType() {
        return objectInfo.getXmlSchemaType();
    }

    public boolean isBinaryType() {
        XmlSchemaType type = getType();
        // Complex types never count as binary, because only simple types are resolved to a base
        // type.
        if (type instanceof XmlSchemaSimpleType) {
            XsdBaseType baseType = XsdBaseType.get((XmlSchemaSimpleType) type, objectInfo.getSchemas());
            return XsdBaseType.BASE64BINARY.equals(baseType) || XsdBaseType.HEXBINARY.equals(baseType);
        }
        return false;
    }

    @Override
    public String toString() {
        return getName();
    }

}
