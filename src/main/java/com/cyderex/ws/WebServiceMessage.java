package com.cyderex.ws;

import java.util.List;

/**
 * The WebServiceMessage body definition.
 */
public interface WebServiceMessage {

	/**
	 * @return the message parameters
	 */
	public List<? extends WebServiceParameter> getParameters();
}
