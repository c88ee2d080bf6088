package com.cyderex.ws;

import java.util.List;

/**
 * The WebService describing the endpoint url, name and available operations.
 */
public interface WebService {
	
	/**
	 * @return the web services description
	 */
	WebServicesDescription getDescription();
	
	/**
	 * @return the id
	 */
	String getId();
	
	/**
	 * @return the name
	 */
	String getName();

	/**
	 * @return the the endpoint url
	 */
	String getEndpointUrl();
	
	/**
	 * @return the web service operations
	 */
	List<? extends WebServiceOperation> getOperations();
}
