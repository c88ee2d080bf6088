/*
 * Wraps one WSDL port: the constructor resolves the endpoint URL from the port's SOAP 1.1 or SOAP
 * 1.2 address, then builds a WsdlOperation for each binding operation of the port's binding,
 * passing itself as owner. The operation list is fixed after construction. Id and name both come
 * from the port name, and the description returned is the enclosing WsdlDefinition.
 */
package com.cyderex.ws.wsdl;

import com.cyderex.ws.WebService;
import com.cyderex.ws.WebServiceException;
import com.cyderex.ws.WebServicesDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;

import org.apache.commons.lang.StringUtils;

/**
 * Represent Web-Service as described in the WSDL file<br/>
 * A Web-Service defines: 
 * <ul>
 *   <li>one End-Point</li>
 *   <li>its operations</li>
 * </ul>
 * @see WsdlOperation
 */
public class WsdlPort implements WebService {

	private final WsdlDefinition definition;
	private final Port portDef;
	private final List<WsdlOperation> operations;
	private final String endpointUrl;
	
	/**
	 * Each WsdlOperation receives this before operations is assigned, so getOperations returns
	 * null while operations are being built.
	 */
	WsdlPort(Port port, WsdlDefinition definition) throws WebServiceException {
		this.portDef = port;
		this.definition = definition;
		this.endpointUrl = computeEndpointURL(port);
		List<WsdlOperation> temp = new ArrayList<WsdlOperation>();
		for (Object bindingOperationObj : port.getBinding().getBindingOperations()) {
			// The WSDL API returns a raw list; entries that are not BindingOperation are skipped.
			if (bindingOperationObj instanceof BindingOperation) {
				BindingOperation bindingOperation = (BindingOperation) bindingOperationObj;
				try {
					WsdlOperation operation = new WsdlOperation(definition, this, bindingOperation);
					temp.add(operation);
				}
				catch(Exception e) {
					throw new WebServiceException("Unable to create web-service "+bindingOperation.getName(), e);
				}
			}
		}
		// Wrapped so callers of getOperations cannot add or remove operations.
		this.operations = Collections.unmodifiableList(temp);
	}

	public WebServicesDescription getDescription() {
		return definition;
	}	
	public String getId() {
		return portDef.getName();
	}	
	public String getName() {
		return portDef.getName();
	}	
	public String getEndpointUrl() {
		return endpointUrl;
	}	
	public List<WsdlOperation> getOperations() {
		return operations;
	}	
	protected Port getPort() {
		return portDef;
	}
	@Override
	public String toString() {
		return getName();
	}	
	
	/** Returns the location of the first SOAP address of the port, or null if there is none. */
	private static String computeEndpointURL(Port port) {
		// Extensibility elements are checked in order and the first SOAP 1.1 or SOAP 1.2 address
		// found wins.
		for (Iterator<?> it = port.getExtensibilityElements().iterator(); it.hasNext();) {
			Object ee = it.next();
			if (ee instanceof SOAPAddress) {
				// defaultString turns a null location into an empty string, so an address without
				// a location gives "" rather than null.
				return StringUtils.defaultString(((SOAPAddress) ee).getLocationURI());
			} else if (ee instanceof SOAP12Address) {
				return StringUtils.defaultString(((SOAP12Address) ee).getLocationURI());
			}
		}
		return null;
	}
}
