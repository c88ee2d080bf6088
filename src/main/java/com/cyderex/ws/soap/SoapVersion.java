/*
 * Describes the two SOAP envelope versions, each with its version string, envelope namespace,
 * content type and prefixed "SOAP" names for Envelope, Header, Body and Fault. Static maps resolve
 * a version from its version string or namespace URI and throw on unknown input, while of converts
 * loosely and falls back to a default.
 */
package com.cyderex.ws.soap;

import com.cyderex.ws.ContentType;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.QName;

public enum SoapVersion {

	SOAP_11("1.1", "http://schemas.xmlsoap.org/soap/envelope/", ContentType.SOAP_11),
	SOAP_12("1.2", "http://www.w3.org/2003/05/soap-envelope", ContentType.SOAP_12);

	public static final SoapVersion DEFAULT = SOAP_11;

	private static final Map<String, SoapVersion> valuesByVersion = new HashMap<>();
	private static final Map<String, SoapVersion> valuesByNamespaceUri = new HashMap<>();

	static {
		// The static block runs after the constants are built, so version and namespaceUri are
		// already set when the maps are filled.
		for (SoapVersion value : values()) {
			valuesByVersion.put(value.version, value);
			valuesByNamespaceUri.put(value.namespaceUri, value);
		}
	}

	public final String version;
	public final String namespaceUri;
	public final QName envelopeQName;
	public final QName headerQName;
	public final QName bodyQName;
	public final QName faultQName;
	public final ContentType contentType;

	private SoapVersion(String version, String namespaceUri, ContentType contentType) {
		this.version = version;
		this.namespaceUri = namespaceUri;
		this.envelopeQName = QName.get("Envelope", "SOAP", namespaceUri);
		this.headerQName = QName.get("Header", "SOAP", namespaceUri);
		this.bodyQName = QName.get("Body", "SOAP", namespaceUri);
		this.faultQName = QName.get("Fault", "SOAP", namespaceUri);
		this.contentType = contentType;
	}

	public static SoapVersion getByVersion(String version) {
		SoapVersion soapVersion = valuesByVersion.get(version);
		if (soapVersion == null) {
			throw new InvalidParameterException("Unrecognized SOAP version '" + version + "'");
		}
		return soapVersion;
	}

	public static SoapVersion getByNamespaceUri(String namespaceUri) {
		SoapVersion soapVersion = valuesByNamespaceUri.get(namespaceUri);
		if (soapVersion == null) {
			throw new InvalidParameterException("Unrecognized SOAP namespace URI '" + namespaceUri + "'");
		}
		return soapVersion;
	}

	/**
	 * The method accepts an enum instance or a constant name in any case, so "soap_12" gives
	 * SOAP_12. "1.2" is not a constant name, so it gives defaultValue, as does null.
	 */
	public static SoapVersion of(Object object, SoapVersion defaultValue) {
		if (object instanceof SoapVersion) {
			return (SoapVersion) object;
		}
		if (object != null) {
			try {
				return SoapVersion.valueOf(object.toString().toUpperCase());
			} catch (Exception e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

}
