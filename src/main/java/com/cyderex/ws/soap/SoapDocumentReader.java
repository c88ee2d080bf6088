/*
 * Reads a SOAP response document and maps each parameter of the operation's output message to the
 * value found in it. getParameterValues finds the Envelope/Body, steps into the wrapper element
 * for RPC-style bindings, then hands each part to readPart, which fills one shared
 * insertion-ordered map. Simple-typed values are converted to Java values, base64 and hex binaries
 * become byte-array objects, and complex values are returned as dom4j Elements. Repeated elements,
 * or elements under a repeated ancestor, yield an Object[] in document order.
 */
package com.cyderex.ws.soap;

import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.ws.wsdl.WsdlMessage;
import com.cyderex.ws.wsdl.WsdlOperation;
import com.cyderex.ws.wsdl.WsdlParameter;
import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.ObjectInfo;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.objects.ByteArrayBinaryObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class SoapDocumentReader extends AbstractSoapDocument {

	private final Document soapDoc;
	private final WsdlOperation operation;
	private final WsdlMessage outputMessage;

	public SoapDocumentReader(
			WsdlOperation operation,
			Document soapDoc) {

		super(operation.getDescription());
		this.operation = operation;
		this.outputMessage = operation.getOutputMessage();
		this.soapDoc = soapDoc;
	}

	/**
	 * The map is empty when there is no Body, no output message or no RPC wrapper; otherwise keys
	 * follow part order, then parameter order within a part.
	 */
	public Map<WsdlParameter, Object> getParameterValues() throws Exception {
		Map<WsdlParameter, Object> result = new LinkedHashMap<>();
		// Matching by local name ignores prefix and namespace, so SOAP 1.1 and 1.2 envelopes are
		// both found.
		Element body = (Element) soapDoc.selectSingleNode(
				"*[local-name()='Envelope']" +
				"/*[local-name()='Body']");

		if (body == null) {
			return Collections.unmodifiableMap(result);
		}

		Element container = body;
		if (outputMessage != null) {
			// Only RPC style wraps the parts in an element named after the message; document style
			// reads parts straight from the Body.
			if (operation.getBindingStyle() == SoapMessageStyle.RPC) {
				String localName = outputMessage.getMessage().getQName().getLocalPart();
				if (!StringUtils.isBlank(outputMessage.getNamespaceUri())) {
					// The lookup first requires the message namespace, and only if nothing matches
					// retries by local name alone.
					container = (Element) container.selectSingleNode(
							"*[local-name()='" + localName + "'" +
									" and namespace-uri()='" + outputMessage.getNamespaceUri() + "']");
					// If a part element was not found at canonical namespace maybe it is a default namespace
					if (container == null) {
						container = (Element) body.selectSingleNode("*[local-name()='" + localName + "']");
					}
				} else {
					container = (Element) body.selectSingleNode("*[local-name()='" + localName + "']");
				}
			}
			if (container != null) {
				for (Part part: outputMessage.getParts()) {
					readPart(container, part, result);
				}
			}
		}

		return Collections.unmodifiableMap(result);
	}

	private void readPart(Element partElement, Part part, Map<WsdlParameter, Object> result) throws Exception {
		QName partTypeName = part.getTypeName();
		if (partTypeName != null) {
			XmlSchemaType xmlSchemaType = schemas.getTypeByQName(partTypeName);
			// A part typed as a simple type is read as a child named after the part; its raw text
			// is stored unconverted, and every parameter of that part gets the same text.
			if (xmlSchemaType instanceof XmlSchemaSimpleType) {
				Element tmpElement = (Element)partElement.selectSingleNode("*[local-name()='" + part.getName() + "'" + " and namespace-uri()='" + partTypeName.getNamespaceURI() + "']");
				// If a part element was not found at canonical namespace maybe it is a default namespace
				if (tmpElement == null) {
					tmpElement = (Element)partElement.selectSingleNode("*[local-name()='" + part.getName() + "']");
				}
				partElement = tmpElement;
				if (partElement != null) {
					for (WsdlParameter parameter: outputMessage.getParameters(part)) {
						result.put(parameter, partElement.getText());
					}
				}
				return;
			}
		}
		// Parts with an element rather than a type, or with a complex type, fall through to the
		// parameter-by-parameter walk below.
		if (partElement == null) {
			return;
		}
		for (WsdlParameter parameter: outputMessage.getParameters(part)) {
			Element paramElement = partElement;
			boolean sonOfMultipleCardinality = false;
			Element firstParentElement = null;
			List<org.dom4j.QName> multipleCardinalityElementNames = new ArrayList<>();
			// Parameters without info are skipped and get no map entry.
			if (parameter.getInfo() != null) {
				ObjectInfo info = parameter.getInfo();
				if (!info.getParentContainers().isEmpty()) {
					for (XmlSchemaElement parentContainer: info.getParentContainers()) {
						Element parentElement = paramElement;
						paramElement = getElement(paramElement, parentContainer);
						if (parentContainer.getMaxOccurs() > 1 && !sonOfMultipleCardinality) {
							firstParentElement = parentElement;
							sonOfMultipleCardinality = true;
						}
						// Names are added only for elements actually found, so a missing level
						// leaves a shorter path.
						if (sonOfMultipleCardinality && paramElement != null) {
							multipleCardinalityElementNames.add(paramElement.getQName());
						}
					}
				}
				XmlSchemaObject lastSegment = info.getXmlSchemaObject();
				if (lastSegment instanceof XmlSchemaElement) {
					XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) lastSegment;
					// The leaf itself repeats: one array entry per matching element.
					if (info.isMaxCardMany()) {
						List<Object> paramValues = new ArrayList<>();
						for (Element element: getElements(paramElement, xmlSchemaElement)) {
							if (parameter.getType() instanceof XmlSchemaSimpleType) {
								XsdBaseType baseType = XsdBaseType.get((XmlSchemaSimpleType)parameter.getType(), schemas);
								if (!XsdBaseType.BASE64BINARY.equals(baseType) && !XsdBaseType.HEXBINARY.equals(baseType)) {
									try {
										paramValues.add(XsdBaseTypeConverters.toJavaValue(baseType, element.getText()));
									} catch (Exception e) {
										paramValues.add(element.getText());
									}
								} else {
									// Binary text is decoded with the base type, and the bytes are
									// wrapped with the element's name.
									paramValues.add(new ByteArrayBinaryObject(element.getName(), Binaries.getBytes(element.getText(), baseType)));
								}
							} else {
								paramValues.add(element);
							}
						}
						result.put(parameter, paramValues.toArray());
					} else if (sonOfMultipleCardinality) {
						List<Object> paramValues = new ArrayList<>();
						multipleCardinalityElementNames.add(toDom4jQName(xmlSchemaElement.getQName()));
						for (Element element: getElements(firstParentElement, xmlSchemaElement, multipleCardinalityElementNames)) {
							if (parameter.getType() instanceof XmlSchemaSimpleType) {
								XsdBaseType baseType = XsdBaseType.get((XmlSchemaSimpleType)parameter.getType(), schemas);
								if (!XsdBaseType.BASE64BINARY.equals(baseType) && !XsdBaseType.HEXBINARY.equals(baseType)) {
									try {
										paramValues.add(XsdBaseTypeConverters.toJavaValue(baseType, element.getText()));
									} catch (Exception e) {
										paramValues.add(element.getText());
									}
								} else {
									paramValues.add(new ByteArrayBinaryObject(element.getName(), Binaries.getBytes(element.getText(), baseType)));
								}
							} else {
								paramValues.add(element);
							}
						}
						result.put(parameter, paramValues.toArray());
					} else {
						paramElement = getElement(paramElement, xmlSchemaElement);
						if (parameter.getType() instanceof XmlSchemaSimpleType) {
							if (paramElement != null) {
								XsdBaseType baseType = XsdBaseType.get((XmlSchemaSimpleType)parameter.getType(), schemas);
								if (!XsdBaseType.BASE64BINARY.equals(baseType) && !XsdBaseType.HEXBINARY.equals(baseType)) {
									try {
										result.put(parameter, XsdBaseTypeConverters.toJavaValue(baseType, paramElement.getText()));
									} catch (Exception e) {
										result.put(parameter, paramElement.getText());
									}
								} else {
									result.put(parameter, new ByteArrayBinaryObject(paramElement.getName(), Binaries.getBytes(paramElement.getText(), baseType)));
								}
							} else {
								// A missing simple element still gets a key, with a null value.
								result.put(parameter, null);
							}
						} else {
							// Complex content is returned as the Element itself, which may be
							// null.
							result.put(parameter, paramElement);
						}
					}
				} else if (lastSegment instanceof XmlSchemaAttribute) {
					if (paramElement != null) {
						result.put(parameter, getValue(paramElement, (XmlSchemaAttribute) lastSegment));
					} else {
						result.put(parameter, null);
					}
				}
			}
		}
	}

}
