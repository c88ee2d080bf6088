package com.cyderex.ws;

/**
 * The WebServiceOperation encapsulates the all the details required to perform and process the operation.
 */
public interface WebServiceOperation {

	/**
	 * @return the service description
	 */
	public WebServicesDescription getDescription();
	
	/**
	 * @return the web service
	 */
	public WebService getService();
	
	/**
	 * @return the id
	 */
	public String getId();
	
	/**
	 * @return the operation name
	 */
	public String getName();
	
	/**
	 * @return the operation url
	 */
	public String getUrl();
	
	/**
	 * @return true if the operation supports ws security
	 */
	public boolean isSecure();
	
	/**
	 * @return the input message
	 */
	public WebServiceMessage getInputMessage();
	
	/**
	 * @return the output message
	 */
	public WebServiceMessage getOutputMessage();
}
