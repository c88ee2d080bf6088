/*
 * Describes a non-body parameter: its name, style, default and fixed values, required and
 * repeating flags, and schema type. One constructor reads these from a WADL param element, and the
 * other makes a required, non-repeating xsd:string parameter for a given name and style. The type
 * is resolved once, at construction, against the supplied schema collection.
 */
package com.cyderex.ws.wadl;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.ws.WebServiceException;
import com.cyderex.ws.WebServiceParameter;
import com.cyderex.xsd.XsdBaseType;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class WadlParameter implements WebServiceParameter {

    private final String id;

    private final XmlSchemaType type;

    private final ParameterStyle style;

    private final String defaultValue;

    private final String fixedValue;

    private final boolean required;

    private final boolean repeating;

    /**
     * Builds a parameter without a param element behind it; it has no default or fixed value.
     */
    WadlParameter(String name, ParameterStyle style, XmlSchemaCollection schemas)
            throws WebServiceException {
        this.id = name;
        this.style = style;
        this.fixedValue = null;
        this.defaultValue = null;
        this.required = true;
        this.repeating = false;
        this.type = schemas.getTypeByQName(XsdBaseType.STRING.qName);
    }

    WadlParameter(Element paramDef, XmlSchemaCollection schemas) throws WebServiceException {
        this.id = paramDef.valueOf("@name");
        this.style = ParameterStyle.getByValue(paramDef.valueOf("@style"));
        // Empty attributes become null, so callers see either null or a non-empty value.
        this.defaultValue = StringUtils.defaultIfEmpty(paramDef.attributeValue("default"), null);
        this.fixedValue = StringUtils.defaultIfEmpty(paramDef.attributeValue("fixed"), null);
        // Only the exact text "true" sets a flag; "TRUE", "1" or a missing attribute leave it
        // false.
        this.required = "true".equals(paramDef.attributeValue("required"));
        this.repeating = "true".equals(paramDef.attributeValue("repeating"));
        this.type = computeType(this.id, paramDef, schemas);
    }

    public String getId() {
        return id;
    }

    /**
     * For id "filter$name" that repeats, the name is "filter/name [array]".
     */
    public String getName() {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.replace(this.id, "$", "/"));
        if (repeating) {
            sb.append(" [array]");
        }
        return sb.toString();
    }

    public XmlSchemaType getType() {
        return type;
    }

    public boolean isBinaryType() {
        // Always false here, unlike BodyParameter, which checks the base type.
        return false;
    }

    public ParameterStyle getStyle() {
        return style;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getFixedValue() {
        return fixedValue;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isRepeating() {
        return repeating;
    }

    @Override
    public String toString() {
        return getName() + "[style:" + this.style + "][type:" + this.type.getName() + "]";
    }

    private static XmlSchemaType computeType(String id, Element paramDef, XmlSchemaCollection schemas)
            throws WebServiceException {
        String type = paramDef.attributeValue("type");
        if (StringUtils.isBlank(type)) {
            // A missing or blank type attribute defaults to xsd:string.
            return schemas.getTypeByQName(XsdBaseType.STRING.qName);
        }
        if (type.indexOf(':') > 0) {
            Namespace ns = paramDef.getNamespaceForPrefix(StringUtils.substringBefore(type, ":"));
            if (ns != null) {
                // A prefixed name such as "xs:int" is rewritten as "{uri}int", using the namespace
                // bound to that prefix on this element, which QName.valueOf parses into namespace
                // and local part. An unbound prefix leaves the text unchanged.
                type = "{" + ns.getURI() + "}" + StringUtils.substringAfter(type, ":");
            }
        }
        XmlSchemaType xmlSchemaType = schemas.getTypeByQName(QName.valueOf(type));
        // An unknown type makes construction fail, with the raw attribute text and the parameter
        // id in the message.
        if (xmlSchemaType == null) {
            throw new WebServiceException("Unrecognized XML schema type '"
                    + paramDef.attributeValue("type")
                    + "' for parameter '"
                    + id + "'");
        }
        return xmlSchemaType;
    }

}
