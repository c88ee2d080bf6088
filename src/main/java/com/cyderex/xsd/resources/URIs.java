package com.cyderex.xsd.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.lang.StringUtils;

/**
 * URI helpers shared by the WSDL and WADL readers.
 */
public final class URIs {

	private URIs() {
	}

	/**
	 * The locator is asked first; an absolute URI it does not serve is opened as a URL.
	 */
	public static InputStream getInputStream(URI uri, IResourceLocator resourceLocator) throws Exception {
		if (resourceLocator != null) {
			InputStream inputStream = resourceLocator.getResourceStream(uri);
			if (inputStream != null) {
				return inputStream;
			}
		}
		// A relative URI the locator did not serve has nowhere else to be opened from.
		if (uri.isAbsolute()) {
			return uri.toURL().openStream();
		}
		throw new IOException("Unable to open resource '" + uri + "'");
	}

	/**
	 * Spaces are escaped because the URI constructor rejects them; null stays null.
	 */
	public static String normalize(String uri) {
		if (uri == null) {
			return null;
		}
		// Example: "my dir/./a.xsd" becomes "my%20dir/a.xsd", because normalize also drops "." and
		// "x/.." segments.
		return URI.create(StringUtils.replace(uri, " ", "%20")).normalize().toString();
	}
}
