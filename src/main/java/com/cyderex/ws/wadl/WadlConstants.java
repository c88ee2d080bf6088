/*
 * Holds the namespaces, qualified element names, XPath and pattern shared by the WADL parsing
 * code.
 */
package com.cyderex.ws.wadl;

import java.util.regex.Pattern;

import org.dom4j.Namespace;
import org.dom4j.QName;

public interface WadlConstants {

    String WADL_NAMESPACE_URI = "http://wadl.dev.java.net/2009/02";

    /**
     * WadlMethod.isSecure reports an endpoint URL as secure when it starts with this prefix.
     */
    String SECURE_PROTOCOL_PREFIX = "https://";

    /**
     * Captures the name inside braces, so "/users/{id}" yields group 1 "id".
     */
    Pattern WILDCARD_MATCHER = Pattern.compile("\\{([^\\}]+)\\}");

    Namespace WADL_NS = Namespace.get("wadl", WADL_NAMESPACE_URI);

    Namespace XSD_NS = Namespace.get("xsd", "http://www.w3.org/2001/XMLSchema");

    /**
     * Unlike the QNames below, which match only their exact namespace, this expression matches by
     * local name.
     */
    String RESOURCES_XPATH = "*[local-name()='resources']//*[local-name()='resource']";

    QName APPLICATION_QNAME = QName.get("application", WADL_NS);

    QName GRAMMARS_QNAME = QName.get("grammars", WADL_NS);

    QName SCHEMA_QNAME = QName.get("schema", XSD_NS);

    QName INCLUDE_QNAME = QName.get("include", WADL_NS);

    QName RESOURCES_QNAME = QName.get("resources", WADL_NS);

    QName RESOURCE_QNAME = QName.get("resource", WADL_NS);

    QName METHOD_QNAME = QName.get("method", WADL_NS);

    QName REQUEST_QNAME = QName.get("request", WADL_NS);

    QName RESPONSE_QNAME = QName.get("response", WADL_NS);

    QName PARAM_QNAME = QName.get("param", WADL_NS);

    QName REPRESENTATION_QNAME = QName.get("representation", WADL_NS);

}
