/*
 * Builds a queryable model of a parsed WSDL. It first loads every imported and inline XML schema
 * into one collection. It then wraps each port whose binding carries a SOAP 1.1 or 1.2 extension,
 * and indexes ports by endpoint URL and by id, and operations by id. All indexing happens once in
 * the constructor; afterward the list and maps are only read, so a lookup with an unknown key
 * returns null.
 */
package com.cyderex.ws.wsdl;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.ws.WebService;
import com.cyderex.ws.WebServiceException;
import com.cyderex.ws.WebServiceOperation;
import com.cyderex.ws.WebServicesDescription;
import com.cyderex.xsd.XmlSchemaCollectionFactory;
import com.cyderex.xsd.resources.IResourceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap12.SOAP12Binding;

public class WsdlDefinition implements WebServicesDescription {

  private final Definition definition;

  private final List<WsdlPort> ports;

  private final XmlSchemaCollection schemas;

  private final Map<String, WsdlPort> portsByEndpointUrl = new HashMap<String, WsdlPort>();

  private final Map<String, WsdlPort> portsById = new HashMap<String, WsdlPort>();
  
  private final Map<String, WsdlOperation> operationsById = new HashMap<String, WsdlOperation>();

  @SuppressWarnings("unchecked")
  public WsdlDefinition(final Definition definition, final IResourceLocator resourceLocator) throws WebServiceException {
    this.definition = definition;

    // Schemas are loaded before any port is created, so objects built from this instance during
    // the port loop already find a filled collection through getSchemas.
    schemas = XmlSchemaCollectionFactory.create(resourceLocator);
    WsdlDocuments.loadSchemas(definition, schemas);

    final List<WsdlPort> tempPorts = new ArrayList<WsdlPort>();
    // getAllServices also covers services of imported definitions; values that are not Service
    // objects, and ports failing hasSoapBinding, are skipped without error.
    for (final Object serviceObj : definition.getAllServices().values()) {
      if (serviceObj instanceof Service) {
        final Service service = (Service) serviceObj;
        for (final Object portObj : service.getPorts().values()) {
          if (portObj instanceof Port && hasSoapBinding((Port) portObj)) {
            final Port port = (Port) portObj;
            try {
              final WsdlPort wsdlPort = new WsdlPort(port, this);
              tempPorts.add(wsdlPort);
              // Ports sharing an endpoint URL or id overwrite earlier map entries while the list
              // still keeps every port, and operations with equal ids overwrite each other the
              // same way.
              portsByEndpointUrl.put(wsdlPort.getEndpointUrl(), wsdlPort);
              portsById.put(wsdlPort.getId(), wsdlPort);
              for (WsdlOperation operation : wsdlPort.getOperations()) {
                operationsById.put(operation.getId(), operation);
              }
            }
            catch (Exception e) {
              // A failure while building any single port aborts the whole constructor, wrapped
              // with that port's name.
              throw new WebServiceException("Unable to create port "+port.getName(), e);
            }
          }
        }
      }
    }
    ports = Collections.unmodifiableList(tempPorts);
  }

  /**
   * True as soon as the port's binding lists a SOAP 1.1 or SOAP 1.2 binding extension; a port with
   * no binding is rejected.
   */
  @SuppressWarnings("unchecked")
  private boolean hasSoapBinding(Port port) {
    if (port.getBinding() != null) {
      for (Object ext : port.getBinding().getExtensibilityElements()) {
        if (ext instanceof SOAPBinding || ext instanceof SOAP12Binding) {
          return true;
        }
      }
    }
    return false;
  }

  public Definition getWsdl() {
    return definition;
  }

  public XmlSchemaCollection getSchemas() {
    return schemas;
  }

  @Override
  public List<? extends WebService> getServices() {
    return ports;
  }

  public WsdlPort getServiceById(String id) {
    return portsById.get(id);
  }

  public WsdlPort getServiceByEndpointURL(String url) {
    return portsByEndpointUrl.get(url);
  }

  public WebServiceOperation getOperationById(String id) {
    return operationsById.get(id);
  }
}
