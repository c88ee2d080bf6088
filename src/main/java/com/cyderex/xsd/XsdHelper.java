package com.cyderex.xsd;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroup;
import org.apache.ws.commons.schema.XmlSchemaGroupBase;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * Lookups over XmlSchema 1.4 objects: references, types by name and the content of complex types.
 */
public final class XsdHelper {

	private XsdHelper() {
	}

	/**
	 * Global items and references are qualified. XmlSchema 1.4 gives a local item the target
	 * namespace only when its form, or the schema's form default, says qualified.
	 */
	public static boolean isQualifierRequired(XmlSchemaObject xmlSchemaObject) {
		if (xmlSchemaObject instanceof XmlSchemaElement) {
			XmlSchemaElement element = (XmlSchemaElement) xmlSchemaObject;
			// A reference names a global element, and global elements are always qualified.
			return element.getRefName() != null || hasNamespace(element.getQName());
		}
		if (xmlSchemaObject instanceof XmlSchemaAttribute) {
			XmlSchemaAttribute attribute = (XmlSchemaAttribute) xmlSchemaObject;
			return attribute.getRefName() != null || hasNamespace(attribute.getQName());
		}
		return false;
	}

	private static boolean hasNamespace(QName qName) {
		// A null QName or an empty namespace counts as unqualified.
		return qName != null && !StringUtils.isEmpty(qName.getNamespaceURI());
	}

	/**
	 * @return the global element a reference points to, or the element itself
	 */
	public static XmlSchemaElement resolve(XmlSchemaElement element, XmlSchemaCollection schemas) {
		if (element.getRefName() != null) {
			XmlSchemaElement global = schemas.getElementByQName(element.getRefName());
			// An unresolvable reference falls back to the reference itself, so the result is never
			// null.
			if (global != null) {
				return global;
			}
		}
		return element;
	}

	/**
	 * @return the global attribute a reference points to, or the attribute itself
	 */
	public static XmlSchemaAttribute resolve(XmlSchemaAttribute attribute, XmlSchemaCollection schemas) {
		if (attribute.getRefName() != null) {
			XmlSchemaAttribute global = schemas.getAttributeByQName(attribute.getRefName());
			if (global != null) {
				return global;
			}
		}
		return attribute;
	}

	/**
	 * XmlSchema 1.4 often holds only the type name, so the type is looked up through the collection.
	 */
	public static XmlSchemaType getType(XmlSchemaElement element, XmlSchemaCollection schemas) {
		XmlSchemaElement resolved = resolve(element, schemas);
		// A type name missing from the collection gives null.
		if (resolved.getSchemaType() == null && resolved.getSchemaTypeName() != null) {
			return schemas.getTypeByQName(resolved.getSchemaTypeName());
		}
		// Null when the element names no type at all.
		return resolved.getSchemaType();
	}

	public static XmlSchemaSimpleType getType(XmlSchemaAttribute attribute, XmlSchemaCollection schemas) {
		XmlSchemaAttribute resolved = resolve(attribute, schemas);
		if (resolved.getSchemaType() == null && resolved.getSchemaTypeName() != null) {
			XmlSchemaType type = schemas.getTypeByQName(resolved.getSchemaTypeName());
			// A named complex type cannot type an attribute, so it gives null.
			return (type instanceof XmlSchemaSimpleType) ? (XmlSchemaSimpleType) type : null;
		}
		return resolved.getSchemaType();
	}

	/**
	 * @return the element particles of the type in declaration order, those of an extended base
	 *         type first; sequences, choices, alls and group references are flattened
	 */
	public static List<XmlSchemaElement> getChildElements(XmlSchemaComplexType type, XmlSchemaCollection schemas) {
		List<XmlSchemaElement> elements = new ArrayList<>();
		XmlSchemaComplexContentExtension extension = getExtension(type);
		if (extension != null) {
			// The base is found by name only. A base outside the collection, or a simple one,
			// contributes nothing.
			XmlSchemaType baseType = schemas.getTypeByQName(extension.getBaseTypeName());
			if (baseType instanceof XmlSchemaComplexType) {
				// The recursion walks the whole chain. With C extending B extending A, C lists A's
				// elements, then B's, then its own.
				elements.addAll(getChildElements((XmlSchemaComplexType) baseType, schemas));
			}
			collectElements(extension.getParticle(), schemas, elements);
		}
		// A null particle, as for empty content, adds nothing.
		collectElements(type.getParticle(), schemas, elements);
		return elements;
	}

	/**
	 * @return the attributes of the type, those of an extended base type first; references resolved
	 */
	public static List<XmlSchemaAttribute> getAttributes(XmlSchemaComplexType type, XmlSchemaCollection schemas) {
		List<XmlSchemaAttribute> attributes = new ArrayList<>();
		XmlSchemaComplexContentExtension extension = getExtension(type);
		if (extension != null) {
			XmlSchemaType baseType = schemas.getTypeByQName(extension.getBaseTypeName());
			if (baseType instanceof XmlSchemaComplexType) {
				attributes.addAll(getAttributes((XmlSchemaComplexType) baseType, schemas));
			}
			collectAttributes(extension.getAttributes(), schemas, attributes);
		}
		collectAttributes(type.getAttributes(), schemas, attributes);
		return attributes;
	}

	private static XmlSchemaComplexContentExtension getExtension(XmlSchemaComplexType type) {
		// Only complex-content extensions bring in base members. Restrictions and simple content
		// add none.
		if (type.getContentModel() != null && type.getContentModel().getContent() instanceof XmlSchemaComplexContentExtension) {
			return (XmlSchemaComplexContentExtension) type.getContentModel().getContent();
		}
		return null;
	}

	private static void collectElements(XmlSchemaParticle particle, XmlSchemaCollection schemas, List<XmlSchemaElement> elements) {
		if (particle instanceof XmlSchemaElement) {
			// The particle is added as declared, not resolved, so a reference keeps its own
			// minOccurs and maxOccurs.
			elements.add((XmlSchemaElement) particle);
		} else if (particle instanceof XmlSchemaGroupBase) {
			XmlSchemaObjectCollection items = ((XmlSchemaGroupBase) particle).getItems();
			for (int i = 0; i < items.getCount(); i++) {
				// Annotations are skipped. Wildcards are particles but match no branch, so they
				// add nothing.
				if (items.getItem(i) instanceof XmlSchemaParticle) {
					collectElements((XmlSchemaParticle) items.getItem(i), schemas, elements);
				}
			}
		} else if (particle instanceof XmlSchemaGroupRef) {
			// XmlSchema 1.4 leaves the particle of a group reference empty; the group is found by name.
			QName refName = ((XmlSchemaGroupRef) particle).getRefName();
			// The first schema declaring the group wins. A group found in none adds nothing.
			for (XmlSchema schema : schemas.getXmlSchemas()) {
				if (schema.getGroups().getItem(refName) instanceof XmlSchemaGroup) {
					collectElements(((XmlSchemaGroup) schema.getGroups().getItem(refName)).getParticle(), schemas, elements);
					break;
				}
			}
		}
	}

	private static void collectAttributes(XmlSchemaObjectCollection items, XmlSchemaCollection schemas, List<XmlSchemaAttribute> attributes) {
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) instanceof XmlSchemaAttribute) {
				// Each reference is replaced by the global attribute, so name and type come from
				// the declaration. Attribute group references are not attributes and are skipped.
				attributes.add(resolve((XmlSchemaAttribute) items.getItem(i), schemas));
			}
		}
	}
}
