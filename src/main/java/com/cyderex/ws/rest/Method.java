package com.cyderex.ws.rest;

/**
 * Supported REST methods
 */
public enum Method {
	/**
	 * Only POST and PUT accept a request body.
	 */
	GET(false), POST(true), PUT(true), DELETE(false), OPTIONS(false);
	
	private final boolean allowRequestBody;
	
	private Method(final boolean allowRequestBody) {
		this.allowRequestBody = allowRequestBody;
	}
	
	/**
	 * @return true if the method supports the request body 
	 */
	public boolean allowRequestBody() {
		return this.allowRequestBody;
	}
}
