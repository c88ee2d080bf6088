/*
 * Reads and builds the parts of a SOAP envelope on dom4j trees. It picks the header, body and
 * fault names from the SoapVersion that matches the envelope's namespace URI. The readers match
 * child elements with an XPath test on local name and namespace URI, so the result does not depend
 * on the prefix a document uses. The builders add the envelope, then the header and the body;
 * addSOAPHeader moves an existing body after the new header so the header comes first. The fault
 * builders write SOAP 1.1 faultcode/faultstring or SOAP 1.2 Code/Reason children, plus a detail
 * holding a stack trace, a copied element or a string.
 */
package com.cyderex.ws.soap;

import com.cyderex.ws.wsdl.WsdlDefinition;
import com.cyderex.xsd.xml.AbstractSchemaAwareXmlDocument;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

class AbstractSoapDocument extends AbstractSchemaAwareXmlDocument {
    /**
     * Kept for subclasses; its schemas are handed to the schema-aware superclass in the
     * constructor.
     */
    protected final WsdlDefinition definition;

    AbstractSoapDocument(WsdlDefinition definition) {
        super(definition.getSchemas());
        this.definition = definition;
    }

    // static reader utilities

    public static Element getSOAPHeader(Element soapEnvelope) {
        // The envelope's own namespace URI selects the version, so a 1.1 envelope is searched for
        // the 1.1 Header name; the first matching direct child is returned, or null when there is
        // none.
        SoapVersion soapVersion = SoapVersion.getByNamespaceUri(soapEnvelope.getNamespaceURI());
        return (Element) soapEnvelope.selectSingleNode(toXPath(soapVersion.headerQName));
    }

    public static Element getSOAPBody(Element soapEnvelope) {
        SoapVersion soapVersion = SoapVersion.getByNamespaceUri(soapEnvelope.getNamespaceURI());
        return (Element) soapEnvelope.selectSingleNode(toXPath(soapVersion.bodyQName));
    }

    public static Element getSOAPFault(Element soapEnvelope) {
        Element soapBody = getSOAPBody(soapEnvelope);
        if (soapBody == null) {
            return null;
        }
        // The fault is looked for only among the direct children of the body, not deeper.
        SoapVersion soapVersion = SoapVersion.getByNamespaceUri(soapEnvelope.getNamespaceURI());
        return (Element) soapBody.selectSingleNode(toXPath(soapVersion.faultQName));
    }

    public static Element getSOAPBodyFirstChild(Element soapEnvelope) {
        Element body = getSOAPBody(soapEnvelope);
        // '*' takes the first child element of any name, such as the operation wrapper of an RPC
        // body; the result is null when the body is missing or has no child element.
        return (body != null) ? (Element) body.selectSingleNode("*") : null;
    }

    // static builder utilities

    public static final Element addSOAPEnvelope(Document document, SoapVersion soapVersion
    ) {
        // A null version falls back to the default, so callers may pass none.
        if (soapVersion == null) {
            soapVersion = SoapVersion.DEFAULT;
        }
        Element soapEnv = document.addElement(soapVersion.envelopeQName);
        // The xsi and xsd prefixes are declared once on the envelope, so descendants can use them
        // without declaring them again.
        soapEnv.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        soapEnv.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
        return soapEnv;
    }

    public static final Element addSOAPHeader(Element soapEnvelope) {
        SoapVersion soapVersion = SoapVersion.getByNamespaceUri(soapEnvelope.getNamespaceURI());
        // addElement appends at the end, so the body is detached and added back after the new
        // header; without this, a header added to an envelope that already has a body would follow
        // the body.
        Element body = getSOAPBody(soapEnvelope);
        if (body != null) {
            body.detach();
        }
        Element header = soapEnvelope.addElement(soapVersion.headerQName);
        if (body != null) {
            soapEnvelope.add(body);
        }
        return header;
    }

    public static final Element addSOAPBody(Element soapEnvelope) {
        SoapVersion soapVersion = SoapVersion.getByNamespaceUri(soapEnvelope.getNamespaceURI());
        return soapEnvelope.addElement(soapVersion.bodyQName);
    }

    public static Element addSOAPFault(Element soapBody, String message, Exception e
    ) {
        // When e is null the message itself goes into the detail as a cause string.
        Element soapFault = addSOAPFault(soapBody, message);
        addSOAPFaultDetail(soapFault, e != null ? e : message);
        return soapFault;
    }

    public static final Element addSOAPFault(Element soapBody, String message
    ) {
        SoapVersion soapVersion = SoapVersion.getByNamespaceUri(soapBody.getNamespaceURI());
        // The body's prefix string qualifies the SOAP 1.2 children and the code value; for
        // example, prefix 'soapenv' gives 'soapenv:Sender'.
        String nsPrefix = soapBody.getNamespacePrefix();
        Element soapFault = soapBody.addElement(soapVersion.faultQName);
        // A null or empty message is replaced with a fixed default text.
        message = StringUtils.defaultIfEmpty(message, "Unable to perform the operation");
        // In SOAP 1.1 the fault children are unqualified and the code names Client; in 1.2 they
        // are prefixed Code/Value and Reason/Text, with Sender and an xml:lang attribute.
        if (soapVersion == SoapVersion.SOAP_11) {
            soapFault.addElement("faultcode").setText(nsPrefix + ":Client");
            soapFault.addElement("faultstring").setText(message);
        } else {
            soapFault.addElement(nsPrefix + ":Code").addElement(nsPrefix + ":Value")
                    .setText(nsPrefix + ":Sender");
            soapFault.addElement(nsPrefix + ":Reason").addElement(nsPrefix + ":Text")
                    .addAttribute("xml:lang", "en-US").setText(message);
        }
        return soapFault;
    }

    public static Element addSOAPFaultDetail(Element soapFault, Object detail
    ) {
        SoapVersion soapVersion = SoapVersion.getByNamespaceUri(soapFault.getNamespaceURI());

        Element detailElement = null;
        if (soapVersion == SoapVersion.SOAP_11) {
            detailElement = soapFault.addElement("detail");
        } else {
            // The 1.2 Detail is named with the fault's prefix string, in the same way as the Code
            // and Reason children.
            detailElement = soapFault.addElement(soapFault.getNamespacePrefix() + ":Detail");
        }
        // A Throwable becomes its full stack trace in a cause element, a Document root or an
        // Element is added as a copy so the source keeps its own parent, and any other non-null
        // object is written through toString; null leaves the detail empty.
        if (detail instanceof Throwable) {
            detailElement.addElement("cause").addText(ExceptionUtils.getFullStackTrace((Throwable) detail));
        } else if (detail instanceof Document) {
            // A Document without a root element adds nothing.
            if (((Document) detail).getRootElement() != null) {
                detailElement.add(((Document) detail).getRootElement().createCopy());
            }
        } else if (detail instanceof Element) {
            detailElement.add(((Element) detail).createCopy());
        } else if (detail != null) {
            detailElement.addElement("cause").addText(detail.toString());
        }
        return detailElement;
    }

    private static String toXPath(QName qName
    ) {
        // Builds a test such as *[local-name()='Body' and namespace-uri()='...'] for a QName named
        // Body, matching on name and URI whatever the prefix.
        return new StringBuilder("*[local-name()='").append(qName.getName()).append(
                "' and namespace-uri()='").append(qName.getNamespaceURI()).append("']")
                .toString();
    }

}
