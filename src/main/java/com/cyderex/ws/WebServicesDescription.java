package com.cyderex.ws;

import org.apache.ws.commons.schema.XmlSchemaCollection;

import java.util.List;

/**
 * A WebServicesDescription describes a service which consists of one or more web service endpoints.<br/>
 * A WebService instance encapsulates the endpoint url, name and available operations.<br/>
 * A WebServiceOperation instance encapsulates the all the details required to perform and process the operation.
 */
public interface WebServicesDescription {
	
	/**
	 * Description type enumeration
	 */
	public enum Type { WSDL, WADL }
	
	/**
	 * @return the available web services
	 */
	public List<? extends WebService> getServices();
	
	/**
	 * @return the xml schemas
	 */
	public XmlSchemaCollection getSchemas();
	
	/**
	 * @param id WebService id
	 * @return the WebService with the given id
	 */
	public WebService getServiceById(String id);
	
	/**
	 * @param url the endpoint url
	 * @return the WebService with the given endpoint url
	 */
	public WebService getServiceByEndpointURL(String url);
	
	/**
	 * @param id the id of the service operation
	 * @return the service operation
	 */
	public WebServiceOperation getOperationById(String id);
}
