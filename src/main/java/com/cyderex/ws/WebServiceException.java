package com.cyderex.ws;

/**
 * Thrown when a web services description cannot be read or modelled.
 */
public class WebServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebServiceException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure, such as a parse or I/O error, as the cause.
	 */
	public WebServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
