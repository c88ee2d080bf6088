/*
 * Turns one WSDL message into a flat list of parameters. Each part is resolved to a schema
 * element, either by looking up its element or by wrapping its declared type. That element is then
 * expanded into document nodes: output nodes for output and fault messages, input nodes otherwise.
 * Parameters are kept both in one list, in part order then node order, and grouped per part.
 */
package com.cyderex.ws.wsdl;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.ws.WebServiceMessage;
import com.cyderex.xsd.FakeXmlSchemaElement;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.documents.DocumentNodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.WSDLElement;
import javax.xml.namespace.QName;

public class WsdlMessage implements WebServiceMessage {
  
  private final String namespaceUri;
  private final Message message;
  private final List<Part> parts = new ArrayList<Part>();
  private final List<WsdlParameter> parameters;
  private final Map<Part, List<WsdlParameter>> parametersByPart;

  WsdlMessage(String namespaceUri, WSDLElement parent, Message message, WsdlOperation operation) {
    this.namespaceUri = namespaceUri;
    this.message = message;
    // A null message yields no parts and therefore empty parameter collections.
    if (message != null) {
      // Parts keep the order in which the message declares them.
      for (Object part : message.getOrderedParts(null)) {
        parts.add((Part) part);
      }
    }
    // Output and fault messages are read as responses, so their parts expand to output nodes; an
    // input message expands to input nodes.
    final boolean modeReader = (parent instanceof Output || parent instanceof Fault);
    final XmlSchemaCollection schemas = operation.getDescription().getSchemas();
    final List<WsdlParameter> tempParameters = new ArrayList<WsdlParameter>();
    final Map<Part, List<WsdlParameter>> tempParametersByPart = new HashMap<Part, List<WsdlParameter>>();
    for (Part part : parts) {
      collectOperationParameters(part, schemas, tempParameters, tempParametersByPart, modeReader);
    }
    parameters = Collections.unmodifiableList(tempParameters);
    parametersByPart =  Collections.unmodifiableMap(tempParametersByPart);
  }

  public String getNamespaceUri() {
    return namespaceUri;
  }

  public Message getMessage() {
    return message;
  }

  public List<Part> getParts() {
    return Collections.unmodifiableList(parts);
  }
  
  /**
   * Returns null, not an empty list, for a part that produced no parameters or does not belong to
   * this message.
   */
  public List<WsdlParameter> getParameters(Part part) {
    return parametersByPart.get(part);
  }

  public List<WsdlParameter> getParameters() {
    return parameters;
  }
  
  private static void collectOperationParameters(Part part, 
      XmlSchemaCollection schemas,
      List<WsdlParameter> parameters,
      Map<Part, List<WsdlParameter>> parametersByPart,
      boolean modeReader) {
    XmlSchemaType partType = null;
    XmlSchemaElement partElement = null;
    // An element-based part looks up its element; when that name is unknown, both element and type
    // stay null and DocumentNodes receives a null element.
    final QName elementName = part.getElementName();
    if (elementName != null) {
      partElement = schemas.getElementByQName(elementName);
      if (partElement != null) {
        partType = partElement.getSchemaType();
      }
    } else {
      final QName typeName = part.getTypeName();
      if (typeName != null) {
        partType = schemas.getTypeByQName(typeName);
      }
      // A type-based part has no element of its own, so one is synthesized with the part's name
      // and the looked-up type, which is null for an absent or unknown type name.
      partElement = new FakeXmlSchemaElement(null, part.getName(), null, partType);
    }
    final DocumentNodes documentNodes = new DocumentNodes(partElement, schemas);
    final List<DocumentNode> nodes = modeReader ? documentNodes.getOutputNodes() : documentNodes.getInputNodes();
    for (DocumentNode documentNode : nodes) {
      final WsdlParameter param = new WsdlParameter(documentNode.getId(), documentNode.getInfo());
      parameters.add(param);
      registerParameterByPart(part, param, parametersByPart);
    }
  }

  /**
   * Creates the part's list on first use, so only parts with at least one parameter get a map
   * entry.
   */
  private static void registerParameterByPart(Part part, WsdlParameter parameter, Map<Part, List<WsdlParameter>> parametersByPart) {
    List<WsdlParameter> parameters = parametersByPart.get(part);
    if (parameters == null) {
      parameters = new ArrayList<WsdlParameter>();
      parametersByPart.put(part, parameters);
    }
    parameters.add(parameter);
  }
}
