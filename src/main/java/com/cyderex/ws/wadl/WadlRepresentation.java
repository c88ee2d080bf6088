package com.cyderex.ws.wadl;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.WebServiceException;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.documents.DocumentNodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Java representation of the <a href="https://www.w3.org/Submission/wadl/#representation">&lt;representation&gt;</a>
 * WADL element, enhanced with additional properties.
 */
public class WadlRepresentation {

	private final String name;

	private final String mediaType;

	private final XmlSchemaElement element;

	private final XmlSchema schema;

	private final XmlSchemaType type;

	private final List<BodyParameter> parameters;

	/**
	 * Default constructor.
	 * 
	 * @param representation The actual WADL representation model, as a dom4j {@link Element}
	 * @param schemas The collection of all the relevant <a href="http://ws.apache.org/commons/XmlSchema/">Apache's XmlSchema</a> objects
	 * @param parameterCache A cache of already computed {@link BodyParameter}s.
	 * @throws WebServiceException in case of unexpected exceptions.
	 */
	WadlRepresentation(Element representation, XmlSchemaCollection schemas, Map<String, List<BodyParameter>> parameterCache) throws WebServiceException {
		// The media type is lowercased once here, so every later contains/endsWith check and the
		// media-type map keys in request and response are case-insensitive with respect to the
		// WADL text.
		this.mediaType = representation.valueOf("@mediaType").toLowerCase();
		// Any media type containing "-stream" is treated as a binary stream: it is typed as
		// hexBinary and gets no schema element, so its parameter list is always empty.
		if (this.mediaType.contains("-stream")) {
			this.element = null;
			this.schema = null;
			this.type = schemas.getTypeByQName(XsdBaseType.HEXBINARY.qName);
			this.name = "BinaryStream";
		}
		else {
			// Element lookup may borrow the element of a sibling XML representation when this one
			// is JSON and untyped; see computeXmlSchemaElement.
			this.element = computeXmlSchemaElement(representation, schemas);
			this.schema = computeXmlSchema(this.element, schemas);
			if (this.element != null) {
				this.type = this.element.getSchemaType();
				this.name = this.element.getName();
			}
			else if (this.mediaType.contains("json")) {
				this.type = schemas.getTypeByQName(XsdBaseType.ANYTYPE.qName);
				this.name = "JSON";
			}
			else if (this.mediaType.contains("xml")) {
				this.type = schemas.getTypeByQName(XsdBaseType.ANYTYPE.qName);
				this.name = "XML";
			}
			else {
				this.type = schemas.getTypeByQName(XsdBaseType.STRING.qName);
				this.name = "Text";
			}
		}
		// The parent element name decides whether input or output nodes are built, and it is also
		// part of the cache key, so request and response lists for one element stay separate.
		this.parameters = computeParameters(this.element, "request".equals(representation.getParent().getName()), schemas, parameterCache);
	}

	/**
	 * Gets the identifier of this entity, which is the same as its name.
	 * 
	 * @return the representation identifier.
	 */
	public String getId() {
		return this.name;
	}

	/**
	 * Gets the representation name; it is the XML schema element name, or a
	 * generic name ({@code BinaryStream}, {@code JSON}, {@code XML} or {@code Text})
	 * chosen according to the media type, in case the representation is untyped.
	 * 
	 * @return the representation name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Gets the representation content type; it may be something like
	 * {@code application/json} or {@code text/xml}.
	 * 
	 * @return the content type.
	 */
	public String getMediaType() {
		return this.mediaType;
	}

	/**
	 * Gets the XML schema element corresponding to this representation, if defined.
	 * 
	 * @return the corresponding XML schema element, if defined; null otherwise.
	 */
	public XmlSchemaElement getElement() {
		return this.element;
	}

	/**
	 * Gets the XML schema owning the XML schema element.
	 * 
	 * @return the owning XML schema, if {@link #getElement()} returns a valid object; null otherwise.
	 */
	public XmlSchema getSchema() {
		return this.schema;
	}

	/**
	 * Gets the XML schema type of this representation.
	 * 
	 * @return the type of the XML schema element, if {@link #getElement()} returns a valid object; otherwise a base
	 *         type chosen according to the media type.
	 */
	public XmlSchemaType getType() {
		return this.type;
	}

	/**
	 * Checks if this representation carries binary stream content.
	 * 
	 * @return true in case the {@link #getMediaType()} contains the {@code -stream} suffix; false otherwise.
	 */
	public boolean isBlob() {
		return this.mediaType.contains("-stream");
	}

	/**
	 * Gets a string representation of this entity, mainly for debug purpose.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(this.mediaType);
		if (this.element != null) {
			sb.append("[element:").append(this.element.getName()).append(']');
		}
		else if (this.type != null) {
			sb.append("[type:").append(this.type.getName()).append(']');
		}
		return sb.toString();
	}

	/**
	 * Gets the list of the {@link BodyParameter}s, that are the representation of
	 * the main XML schema element.
	 * 
	 * @return the desired parameter list of the model-mapped representation. May be empty.
	 */
	public List<BodyParameter> getParameters() {
		return this.parameters;
	}

	/**
	 * Resolves the "element" attribute to a schema element, or returns null when none is declared.
	 * An untyped JSON representation takes the element of the first XML sibling under the same
	 * parent, so JSON bodies reuse the XML structure.
	 */
	private static XmlSchemaElement computeXmlSchemaElement(Element representation, XmlSchemaCollection schemas) throws WebServiceException {
		if (StringUtils.isBlank(representation.attributeValue("element"))) {
			ContentType expectedMediaType = ContentType.of(representation.attributeValue("mediaType"));
			if (expectedMediaType.isJson()) {
				for (Iterator<?> i = representation.getParent().elementIterator(WadlConstants.REPRESENTATION_QNAME); i.hasNext();) {
					Element childRepresentation = (Element)i.next();
					ContentType actualMediaType = ContentType.of(childRepresentation.attributeValue("mediaType"));
					if (actualMediaType.isXml()) {
						representation = childRepresentation;
						break;
					}
				}
			}
		}
		String element = representation.attributeValue("element");
		if (StringUtils.isBlank(element)) {
			return null;
		}
		// A prefixed name such as "tns:Order" becomes "{uri}Order", the form QName.valueOf parses.
		// An unknown prefix or an unprefixed name is passed through unchanged, so it resolves with
		// no namespace.
		if (element.indexOf(':') > 0) {
			Namespace ns = representation.getNamespaceForPrefix(StringUtils.substringBefore(element, ":"));
			if (ns != null) {
				element = "{" + ns.getURI() + "}" + StringUtils.substringAfter(element, ":");
			}
		}
		XmlSchemaElement xmlSchemaElement = schemas.getElementByQName(QName.valueOf(element));
		// A declared but unresolvable element is an error, not a silent fallback to an untyped
		// representation.
		if (xmlSchemaElement == null) {
			throw new WebServiceException(
					"Unrecognized XML schema element '" + representation.attributeValue("element") +
					"' for representation '" + representation.asXML() + "'");
		}
		return xmlSchemaElement;
	}

	private static List<BodyParameter> computeParameters(XmlSchemaElement element, boolean request, XmlSchemaCollection schemas, Map<String, List<BodyParameter>> parameterCache) throws WebServiceException {
		if (element != null) {
			// The key uses the element's hashCode plus the direction, for example "12345_request".
			// The cache map is owned by the description and shared by all representations built
			// from it.
			String key = element.hashCode() + (request? "_request": "_response");
			List<BodyParameter> parameters = parameterCache.get(key);
			if (parameters == null) {
				DocumentNodes documentNodes = new DocumentNodes(element, schemas);
				List<DocumentNode> nodes = request? documentNodes.getInputNodes(): documentNodes.getOutputNodes();
				parameters = new ArrayList<>();
				for (DocumentNode documentNode: nodes) {
					parameters.add(new BodyParameter(documentNode.getId(), documentNode.getInfo()));
				}
				// Cached lists are unmodifiable because the same instance is returned to every
				// representation that hits the cache.
				parameters = Collections.unmodifiableList(parameters);
				parameterCache.put(key, parameters);
			}
			return parameters;
		}
		return Collections.emptyList();
	}

	private static XmlSchema computeXmlSchema(XmlSchemaElement element, XmlSchemaCollection schemas) {
		if (element == null) {
			return null;
		}
		// Ownership is found by identity, not by name, so the element must be the very instance
		// returned by this collection.
		for (XmlSchema schema: schemas.getXmlSchemas()) {
			for (Iterator<?> j = schema.getElements().getValues(); j.hasNext();) {
				if (element == j.next()) {
					return schema;
				}
			}
		}
		throw new IllegalArgumentException("Unable to compute owner schema for element " + element);
	}
}
