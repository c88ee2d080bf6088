package com.cyderex.ws;

/**
 * Enumeration of supported service modes
 */
public enum ServiceMode {
	SOAP, REST;
	
	/**
	 * @param obj the object to resolve as ServiceMode enum
	 * @return the ServiceMode enum or null if obj is null
	 */
	public static ServiceMode of(final Object obj) {
		if (obj instanceof ServiceMode) {
			return (ServiceMode) obj;
		}
		if (obj != null) {
			// Matching is case-insensitive; an unknown name throws IllegalArgumentException from
			// valueOf.
			return ServiceMode.valueOf(obj.toString().toUpperCase());
		}
		return null;
	}
}
