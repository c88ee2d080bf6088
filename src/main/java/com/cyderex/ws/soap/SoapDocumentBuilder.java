/*
 * Builds a SOAP request document for one WSDL operation from header elements and parameter values
 * collected beforehand. Callers add headers and set parameters, chaining if they like, then call
 * build. build creates the envelope, copies the headers and fills the body, inside an
 * operation-named wrapper for RPC style, with each input message part in order. A part with a
 * simple schema type gets text. A complex part is either inflated from per-parameter values mapped
 * through each parameter's container path, or copied whole from a dom4j element stored under the
 * part name. Values and headers persist across builds until reset.
 */
package com.cyderex.ws.soap;

import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.ws.wsdl.WsdlMessage;
import com.cyderex.ws.wsdl.WsdlOperation;
import com.cyderex.ws.wsdl.WsdlParameter;
import com.cyderex.xsd.ObjectInfo;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Part;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

public class SoapDocumentBuilder extends AbstractSoapDocument {

    private final WsdlOperation operation;
    private final SoapVersion soapVersion;
    private final WsdlMessage inputMessage;
    /**
     * A set, so adding the same element object twice gives one header copy; HashSet iteration does
     * not follow insertion order.
     */
    private final Set<Element> headerValues = new HashSet<Element>();
    /**
     * Keyed by part name or parameter id; each entry is an array so a repeated element can take
     * one value per occurrence, and a null entry is stored for an explicit null.
     */
    private final Map<String, Object[]> parameterValues = new HashMap<String, Object[]>();
    /**
     * Namespace URI to generated prefix, filled by computePrefix and kept across reset.
     */
    protected final Map<String, String> namespaces = new HashMap<String, String>();

    public SoapDocumentBuilder(WsdlOperation operation) {
        super(operation.getDescription());
        this.operation = operation;
        this.soapVersion = operation.getSoapVersion();
        this.inputMessage = operation.getInputMessage();
    }

    /**
     * Generated prefixes are kept, so a reused builder maps each namespace to the same prefix.
     */
    public SoapDocumentBuilder reset() {
        headerValues.clear();
        parameterValues.clear();
        return this;
    }

    public SoapDocumentBuilder addHeader(Branch value) {
        // Elements are kept by reference and copied only in build; a Branch that is neither an
        // Element nor a Document is ignored.
        if (value instanceof Element) {
            headerValues.add((Element) value);
        } else if (value instanceof Document) {
            headerValues.add(((Document) value).getRootElement());
        }
        return this;
    }

    public SoapDocumentBuilder setParameter(String parameterId, Object value) {
        if (value == null) {
            parameterValues.put(parameterId, null);
        } else if (value.getClass().isArray()) {
            parameterValues.put(parameterId, (Object[]) value);
        } else {
            parameterValues.put(parameterId, new Object[]{value});
        }
        return this;
    }

    public Document build() throws Exception {
        Document doc = DocumentFactory.getInstance().createDocument();
        Element envelope = addSOAPEnvelope(doc, soapVersion);
        // The Header element is added only when at least one header was given.
        if (!headerValues.isEmpty()) {
            Element soapHeader = addSOAPHeader(envelope);
            for (Element element : headerValues) {
                soapHeader.add(element.createCopy());
            }
        }
        Element body = addSOAPBody(envelope);
        if (inputMessage != null) {
            // RPC style nests the parts under an element named after the operation, in prefix
            // 'wsop' when the input message has a namespace; document style puts the parts
            // directly in the body.
            if (operation.getBindingStyle() == SoapMessageStyle.RPC) {
                if (StringUtils.isBlank(inputMessage.getNamespaceUri())) {
                    body = body.addElement(operation.getName());
                } else {
                    body = body.addElement(QName.get(operation.getName(), "wsop", inputMessage.getNamespaceUri()));
                }
            }
            for (Part part : inputMessage.getParts()) {
                appendPart(body, part);
            }
        } else {
            // Without an input message the body still gets an empty element named after the
            // operation.
            body.addElement(operation.getName());
        }
        return doc;
    }

    /**
     * Branches first on whether the part refers to a schema type or a global element, then on
     * simple or complex type; a type that is neither adds nothing.
     */
    private void appendPart(Element body, Part part
    ) throws Exception {
        if (part.getTypeName() != null) {
            XmlSchemaType xmlSchemaType = schemas.getTypeByQName(part.getTypeName());
            if (xmlSchemaType instanceof XmlSchemaSimpleType) {
                // directly append
                Element partElement = body.addElement(part.getName());
                try {
                    if (!setText(partElement, getSingleValue(part.getName()), null, (XmlSchemaSimpleType) xmlSchemaType)
                    ) {
                        partElement.detach();
                    }
                } catch (Exception e) {
                    throw new Exception("Unanle to set value of parameter '" + part.getName() + "'", e);
                }
            } else if (xmlSchemaType instanceof XmlSchemaComplexType) {
                XmlSchemaComplexType xmlSchemaComplexType = (XmlSchemaComplexType) xmlSchemaType;
                // get returns null both for a missing entry and for an explicit null; the part is
                // then built from its individual parameters, and each part-named body child goes
                // through fixBranch.
                if (parameterValues.get(part.getName()) == null) {
                    inflateElement(body, xmlSchemaComplexType, inputMessage.getParameters(part));
                    Iterator<?> iterator = body.elementIterator(part.getName());
                    while (iterator.hasNext()) {
                        fixBranch((Element) iterator.next(), xmlSchemaComplexType);
                    }
                } else {
                    // Otherwise the stored element is copied under the part name; a non-element
                    // value or an empty array makes appendElement throw InvalidParameterException.
                    QName tagName = QName.get(part.getName());
                    Element partElement = appendElement(body, tagName, getSingleValue(part.getName()), true,
                            part.getName());
                    fixBranch(partElement, xmlSchemaComplexType);
                }
            }
        } else if (part.getElementName() != null) {
            XmlSchemaElement xmlSchemaElement = schemas.getElementByQName(part.getElementName());
            XmlSchemaType xmlSchemaType = xmlSchemaElement.getSchemaType();
            if (xmlSchemaType instanceof XmlSchemaSimpleType) {
                // With singleton false a new element is always appended; its value is keyed by the
                // first parameter's id, so the part needs at least one parameter.
                Element partElement = locateElement(body, xmlSchemaElement, false);
                List<WsdlParameter> partParameters = inputMessage.getParameters(part);
                try {
                    if (!setText(partElement, getSingleValue(partParameters.get(0).getId()), xmlSchemaElement,
                            (XmlSchemaSimpleType) xmlSchemaType)
                    ) {
                        partElement.detach();
                    }
                } catch (Exception e) {
                    throw new Exception("Unanle to set value of parameter '" + part.getName() + "'", e);
                }
            } else if (xmlSchemaType instanceof XmlSchemaComplexType) {
                XmlSchemaComplexType xmlSchemaComplexType = (XmlSchemaComplexType) xmlSchemaType;
                if (parameterValues.get(part.getName()) == null) {
                    // The part element is appended first so its QName can select the matching body
                    // children for fixBranch after inflation.
                    Element partElement = locateElement(body, xmlSchemaElement, false);
                    inflateElement(body, xmlSchemaComplexType, inputMessage.getParameters(part));
                    Iterator<?> iterator = body.elementIterator(partElement.getQName());
                    while (iterator.hasNext()) {
                        fixBranch((Element) iterator.next(), xmlSchemaComplexType);
                    }
                } else {
                    // The stored element is renamed to the schema element's name, with the prefix
                    // rules of getDom4jQName.
                    QName tagName = getDom4jQName(xmlSchemaElement);
                    Element partElement = appendElement(body, tagName, getSingleValue(part.getName()), true,
                            part.getName());
                    fixBranch(partElement, xmlSchemaComplexType);
                }
            }
        }
    }

    /**
     * Parameters with no ObjectInfo or no values are skipped; each remaining value becomes one
     * occurrence placed under its chain of parent containers.
     */
    private void inflateElement(Element element, XmlSchemaComplexType complexType, List<WsdlParameter> partParameters
    ) throws Exception {
        if (partParameters == null || partParameters.isEmpty()) {
            return;
        }
        for (WsdlParameter param : partParameters) {
            XmlSchemaType type = param.getType();
            ObjectInfo objectInfo = param.getInfo();
            if (objectInfo == null) {
                continue;
            }
            Object[] values = parameterValues.get(param.getId());
            if (ArrayUtils.isEmpty(values)) {
                continue;
            }
            int index = 0;
            // index counts the occurrences of this parameter, so with values {a, b} a repeating
            // container receives index 0 for a and 1 for b.
            for (Object value : values) {
                //if the current XmlSchemaComplesType element has parents, try to map them on DOM (Document Object Model)
                Element mostInnerContainer = element;
                if (!objectInfo.getParentContainers().isEmpty()) {
                    for (XmlSchemaElement subContainer : objectInfo.getParentContainers()) {
                        if (subContainer.getMaxOccurs() == 1) {
                            //XML element is single, so the same element
                            //in DOM must be used
                            mostInnerContainer = locateElement(mostInnerContainer, subContainer, true);
                        } else {
                            //XML element is multiple, so a new element in DOM has to be generated
                            //for each occurrence
                            mostInnerContainer = locateElement(mostInnerContainer, subContainer, index);
                        }
                    }
                }
                //We have traversed all the containers inside the element, save the last reference
                XmlSchemaObject lastSegment = objectInfo.getXmlSchemaObject();
                //Once defined the "correct" parent element, save the "children" elements in a list, in order to not override them
                //when adding the new element in the correct position
                QName tagQName = getDom4jQName(lastSegment);
                // The children that follow a removed match are detached and added back after the
                // new element to keep their order. If children are A, X, B and X is a
                // single-cardinality target, X is removed, B moved, the new X appended, then B
                // restored: A, X, B.
                List<Element> followingSiblings = new ArrayList<Element>();
                boolean elementsFound = false;
                Iterator<?> iterator = mostInnerContainer.elementIterator();
                while (iterator.hasNext()) {
                    Element child = (Element) iterator.next();
                    // For a repeating target nothing is removed or moved, so each new occurrence
                    // is simply appended after the existing ones.
                    if (!child.getQName().equals(tagQName) || objectInfo.isMaxCardMany()) {
                        if (elementsFound) {
                            followingSiblings.add((Element) child.detach());
                        }
                    } else {
                        child.detach();
                        elementsFound = true;
                    }
                }
                if (lastSegment instanceof XmlSchemaElement) {
                    XmlSchemaElement lastElement = (XmlSchemaElement) lastSegment;
                    if (type instanceof XmlSchemaSimpleType) {
                        // A simple-typed leaf always gets a new element; when setText returns
                        // false it is removed.
                        Element paramElement = locateElement(mostInnerContainer, lastElement, false);
                        try {
                            if (!setText(paramElement, value, lastElement, (XmlSchemaSimpleType) type)) {
                                paramElement.detach();
                            }
                        } catch (Exception e) {
                            throw new Exception("Unanle to set value of parameter '" + param.getName() + "'", e);
                        }
                    } else {
                        // A complex leaf needs a dom4j element value, copied under tagQName; a
                        // null value throws only when minOccurs is above 0.
                        appendElement(mostInnerContainer, tagQName, value,
                                lastElement.getMinOccurs() > 0, param.getName());
                    }
                } else if (lastSegment instanceof XmlSchemaAttribute) {
                    // An attribute always takes the first value, whatever the current occurrence.
                    setAttribute(mostInnerContainer, (XmlSchemaAttribute) lastSegment,
                            (XmlSchemaSimpleType) type, values[0]);
                }
                for (Element followingSibling : followingSiblings) {
                    mostInnerContainer.add(followingSibling);
                }
                // When the innermost container is optional and the leaf is an element, a container
                // left with no child elements is removed rather than kept empty.
                if (mostInnerContainer.elements().isEmpty() && !objectInfo.getParentContainers().isEmpty()) {
                    XmlSchemaElement xmlSchemaElement = objectInfo.getParentContainers().get(
                            objectInfo.getParentContainers().size() - 1);
                    if (xmlSchemaElement.getMinOccurs() == 0 && lastSegment instanceof XmlSchemaElement) {
                        mostInnerContainer.detach();
                    }
                }
                // For a choice particle, no further values of this parameter are added once
                // element has any child element.
                if (complexType.getParticle() instanceof XmlSchemaChoice && !element.elements().isEmpty()) {
                    break;
                }
                index++;
            }
        }
    }

    /**
     * A Document is reduced to its root, and an element is copied under qName through
     * Utils.createCopy. The method returns null only for a null value that is not mandatory.
     */
    private Element appendElement(Element parentElement, QName qName, Object paramValue, boolean mandatory,
            String paramName
    ) {
        if (paramValue instanceof Document) {
            paramValue = ((Document) paramValue).getRootElement();
        }
        if (paramValue instanceof Element) {
            Element branch = Utils.createCopy((Element) paramValue, qName);
            parentElement.add(branch);
            return branch;
        }
        if (paramValue != null) {
            throw new InvalidParameterException("Expected parameter of type 'org.dom4j.Element' but found '"
                    + paramValue.getClass() + "' for input parameter '" + paramName + "'");
        } else if (mandatory) {
            throw new InvalidParameterException("Invalid null value for input parameter '" + paramName + "'");
        }
        return null;
    }

    /**
     * singleton true hands off to the superclass lookup; false always appends a new element.
     */
    private Element locateElement(Branch branch, XmlSchemaElement xmlSchemaElement, boolean singleton) {
        if (singleton) {
            return super.locateElement(branch, xmlSchemaElement);
        }
        return branch.addElement(getDom4jQName(xmlSchemaElement));
    }

    private Object getSingleValue(String paramId
    ) {
        Object[] values = parameterValues.get(paramId);
        // Only the first of several values is used; the result is null for a missing, null or
        // empty array.
        return ArrayUtils.isEmpty(values) ? null : values[0];
    }

    @Override
    protected QName getDom4jQName(XmlSchemaObject xmlSchemaObject) {
        // A schema object that needs a qualifier gets a generated prefix when it has a namespace
        // but no prefix; any other object loses its prefix and keeps its namespace URI.
        QName qn = super.getDom4jQName(xmlSchemaObject);
        if (XsdHelper.isQualifierRequired(xmlSchemaObject)) {
            if (StringUtils.isBlank(qn.getNamespacePrefix()) && !StringUtils.isBlank(qn.getNamespaceURI())) {
                return QName.get(qn.getName(), computePrefix(qn), qn.getNamespaceURI());
            }
        } else {
            if (!StringUtils.isBlank(qn.getNamespacePrefix())) {
                return QName.get(qn.getName(), "", qn.getNamespaceURI());
            }
        }
        return qn;
    }

    private String computePrefix(QName qname
    ) {
        String prefix = namespaces.get(qname.getNamespaceURI());
        if (prefix == null) {
            // The prefix is the lowercased first letter of the first local name seen in that
            // namespace, so 'Order' gives 'o'; later names in the same namespace reuse it.
            prefix = Character.toString(qname.getName().charAt(0)).toLowerCase();
            namespaces.put(qname.getNamespaceURI(), prefix);
        }
        return prefix;
    }

}
