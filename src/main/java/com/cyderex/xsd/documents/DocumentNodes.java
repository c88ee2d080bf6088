package com.cyderex.xsd.documents;

import com.cyderex.xsd.ObjectInfo;
import com.cyderex.xsd.XsdHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSimpleContent;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * The values of the documents that a root element describes, one node for each leaf element or
 * attribute reached through the root's type.
 */
public class DocumentNodes {

	private final XmlSchemaCollection schemas;
	private final List<DocumentNode> nodes = new ArrayList<>();

	public DocumentNodes(XmlSchemaElement root, XmlSchemaCollection schemas) {
		this.schemas = schemas;
		// A part whose element is missing from the schemas has no nodes.
		if (root != null) {
			walk(root, new ArrayList<XmlSchemaElement>(), "", new HashSet<XmlSchemaType>());
		}
	}

	/**
	 * Request and response documents have the same nodes.
	 */
	public List<DocumentNode> getInputNodes() {
		// Both lists are read-only views of the same node list.
		return Collections.unmodifiableList(nodes);
	}

	public List<DocumentNode> getOutputNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/**
	 * Containers keep the particle as declared, so a repeated reference keeps its occurrences; a
	 * leaf is the referenced element itself, whose name the readers use.
	 */
	private void walk(XmlSchemaElement particle, List<XmlSchemaElement> containers, String parentId, Set<XmlSchemaType> openTypes) {
		XmlSchemaElement element = XsdHelper.resolve(particle, schemas);
		// Example: root "order" gets id "order", and its child "line" gets "order$line".
		String id = parentId + element.getName();
		XmlSchemaType type = XsdHelper.getType(element, schemas);
		// A type already open on the path, or one with simple content, is a leaf whose value is a
		// whole element.
		if (!(type instanceof XmlSchemaComplexType) || openTypes.contains(type)
				|| ((XmlSchemaComplexType) type).getContentModel() instanceof XmlSchemaSimpleContent) {
			// Occurrence counts come from the particle, not from the resolved global element,
			// which carries none of its own.
			ObjectInfo info = new ObjectInfo(containers, element, type, schemas, particle.getMaxOccurs() > 1);
			nodes.add(new DocumentNode(id, info));
			return;
		}
		XmlSchemaComplexType complexType = (XmlSchemaComplexType) type;
		// A fresh list per level, so sibling branches never see each other's containers.
		List<XmlSchemaElement> path = new ArrayList<>(containers);
		path.add(particle);
		// openTypes holds only the types on the current path. Removing the type below lets a
		// sibling branch expand it again.
		openTypes.add(type);
		for (XmlSchemaElement child : XsdHelper.getChildElements(complexType, schemas)) {
			walk(child, path, id + "$", openTypes);
		}
		for (XmlSchemaAttribute attribute : XsdHelper.getAttributes(complexType, schemas)) {
			// Attributes never repeat, so maxCardMany is always false.
			ObjectInfo info = new ObjectInfo(path, attribute, XsdHelper.getType(attribute, schemas), schemas, false);
			// A type's attribute nodes follow the nodes of all its child elements.
			nodes.add(new DocumentNode(id + "$@" + attribute.getName(), info));
		}
		openTypes.remove(type);
	}
}
