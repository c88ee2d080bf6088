package com.cyderex.ws;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * The ContentType encapsulates the content type media type identifier and the default charset to be used.
 */
public final class ContentType {

	/**
	 * The separator has no space after the semicolon, so "text/xml; charset=UTF-8" is not split
	 * and is registered whole as its media type.
	 */
	private static final String CHARSET_SEP = ";charset=";
	/**
	 * Holds every instance keyed by full value, and by bare media type as the constructor allows; it
	 * is filled by the constructor, so it must be declared before the constants below.
	 */
	private static final Map<String, ContentType> CONTENT_TYPES = new ConcurrentHashMap<String, ContentType>();

	/**
	 * Keyed by the constant's name, so of("json") or of("Json") resolves to JSON through the
	 * upper-cased lookup.
	 */
	private static final Map<String, ContentType> ENUM_CONTENT_TYPES = new HashMap<String, ContentType>();

	/**
	 * Null content type
	 */
	public static final ContentType NO_CONTENT = new ContentType("NO_CONTENT", "NoContent", null);
	
	/**
	 * Generic XML content type
	 */
	public static final ContentType XML = new ContentType("XML", "text/xml", "UTF-8");
	
	/**
	 * Json content type
	 */
	public static final ContentType JSON = new ContentType("JSON", "application/json", "UTF-8");
	
	/**
	 * SOAP 1.1 content type
	 */
	public static final ContentType SOAP_11 = new ContentType("SOAP_11", "text/xml", "UTF-8");
	
	/**
	 * SOAP 1.2 content type
	 */
	public static final ContentType SOAP_12 = new ContentType("SOAP_12", "application/soap+xml", "UTF-8");
	
	/**
	 * Text content type
	 */
	public static final ContentType TEXT = new ContentType("TEXT", "text/plain", "UTF-8");
	
	/**
	 * Binary stream content
	 */
	public static final ContentType OCTET_STREAM = new ContentType("BINARY", "application/octet-stream", null);
	
	/**
	 * Url encoded form input
	 */
	public static final ContentType FORM_URL_ENCODED = new ContentType("FORM_URL_ENCODED", "application/x-www-form-urlencoded", null);
	
	/**
	 * Multipart form data
	 */
	public static final ContentType MULTIPART_FORM_DATA = new ContentType("MULTIPART_FORM_DATA", "multipart/form-data", null);
	
	/**
	 * @param mediaType the media type
	 * @return the ContentType instance
	 */
	public static ContentType of(final String mediaType) {
		
		// No content
		if (StringUtils.isBlank(mediaType)) {
			return NO_CONTENT;
		}
		
		// Get enum type
		ContentType contentType = ENUM_CONTENT_TYPES.get(mediaType.toUpperCase());
		if (contentType != null) {
			return contentType;
		}
		
		// Fast check
		contentType = CONTENT_TYPES.get(mediaType);
		if (contentType != null) {
			return contentType;
		}
		
		// Resolve and register content type
		synchronized (CONTENT_TYPES) {
			// Double-check
			contentType = CONTENT_TYPES.get(mediaType);
			if (contentType == null) {
				String contentMediaType = mediaType;
				String contentCharSet = null;
				int index = contentMediaType.indexOf(CHARSET_SEP);
				// Example: "text/html;charset=ISO-8859-1" gives media type "text/html" and charset
				// "ISO-8859-1"; a separator at index 0 is not split.
				if (index > 0) {
					contentCharSet = contentMediaType.substring(index + CHARSET_SEP.length());
					contentMediaType = contentMediaType.substring(0, index);
				}
				// The constructor registers the new instance in CONTENT_TYPES, which is what the
				// double-check inside this lock relies on.
				contentType = new ContentType(null, contentMediaType, contentCharSet);
			}
		}
		return contentType;
	}
	
	/**
	 * The media type
	 */
	public final String mediaType;
	
	/**
	 * The default charset
	 */
	public final String charset;
	
	/**
	 * The content type value. Either media type or media type + charset
	 */
	public final String value;
	
	/**
	 * Later constants overwrite earlier ones under the same key: SOAP_11 replaces XML under
	 * "text/xml", so of("text/xml") returns SOAP_11. An instance made by of() takes the bare media
	 * type only while no other instance holds it.
	 */
	ContentType(final String enumName, final String mediaType, final String charset) {
		this.mediaType = mediaType;
		this.charset = charset;
		// Example: "text/xml" with "UTF-8" gives "text/xml;charset=UTF-8"; a null charset leaves
		// just the media type.
		this.value = (charset != null) ? mediaType + CHARSET_SEP + charset : mediaType;
		if (enumName != null || !CONTENT_TYPES.containsKey(this.mediaType)) {
			CONTENT_TYPES.put(this.mediaType, this);
		}
		CONTENT_TYPES.put(this.value, this);
		if (enumName != null) {
			ENUM_CONTENT_TYPES.put(enumName, this);
		}
	}
	
	@Override
	public int hashCode() {
		// Equality and hashing use only the value, so XML and SOAP_11 are equal despite being
		// distinct constants.
		return this.value.hashCode();
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ContentType) {
			return this.value.equals(((ContentType) obj).value);
		}
		return super.equals(obj);
	}
	
	/**
	 * @return true if the content type is a binary stream
	 */
	public boolean isBinaryStream() {
		// Matches "application/octet-stream" and any other media type ending in "-stream".
		return this.mediaType.endsWith("-stream");
	}
	
	/**
	 * @return true if the content type is JSON
	 */
	public boolean isJson() {
		// Substring match, so "application/ld+json" and "application/soap+xml" count as JSON or
		// XML respectively.
		return this.mediaType.contains("json");
	}
	
	/**
	 * @return true if the content type is XML
	 */
	public boolean isXml() {
		return this.mediaType.contains("xml");
	}
	
	/**
	 * @return true if the content type is plain text
	 */
	public boolean isText() {
		return this.mediaType.startsWith("text/");
	}
	
	/**
	 * @return true if the content type is MULTIPART form data input
	 */
	public boolean isMultipart() {
		return this.mediaType.startsWith("multipart/");
	}
	
	@Override
	public String toString() {
		return this.value;
	}
}
