package com.cyderex.ws;

import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * A service parameter definition.
 */
public interface WebServiceParameter {
	
	/**
	 * @return the id
	 */
	String getId();

	/**
	 * @return the parameter name
	 */
	String getName();
	
	/**
	 * @return the parameter type
	 */
	XmlSchemaType getType();
}
