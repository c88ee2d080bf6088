/*
 * Lists the two SOAP binding styles with their WSDL attribute strings and resolves a style from
 * that string through a map filled at class load.
 */
package com.cyderex.ws.soap;

import java.util.HashMap;
import java.util.Map;

public enum SoapMessageStyle {

	RPC("rpc"),
	DOCUMENT("document");

	public final String value;

	private static Map<String, SoapMessageStyle> styleMap;
	
	static {
		styleMap = new HashMap<String, SoapMessageStyle>();
		for (SoapMessageStyle soapMessageStyle : values()) {
			styleMap.put(soapMessageStyle.value, soapMessageStyle);
		}
	}
	
	private SoapMessageStyle(String value) {
		this.value = value;
	}

	/**
	 * Exact, case-sensitive match; an unknown string or null gives null.
	 */
	public static SoapMessageStyle get(String value) {
		return styleMap.get(value);
	}

}
