package com.cyderex.xsd.resources;

import java.io.InputStream;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.apache.ws.commons.schema.resolver.URIResolver;
import org.xml.sax.InputSource;

/**
 * Resolves schema imports and includes through the caller's resource locator.
 */
public class XsdURIResolver implements URIResolver {

	private final IResourceLocator resourceLocator;

	public XsdURIResolver(IResourceLocator resourceLocator) {
		this.resourceLocator = resourceLocator;
	}

	public IResourceLocator getSchemaResolver() {
		return resourceLocator;
	}

	@Override
	public InputSource resolveEntity(String targetNamespace, String schemaLocation, String baseUri) {
		try {
			// A null location fails here and ends as the IllegalArgumentException below.
			URI uri = URI.create(URIs.normalize(schemaLocation));
			if (!StringUtils.isBlank(baseUri)) {
				// Imports resolve against the importing document. "types/a.xsd" from base
				// "wsdl/main.wsdl" gives "wsdl/types/a.xsd".
				uri = URI.create(URIs.normalize(baseUri)).resolve(uri);
			}
			uri = uri.normalize();
			// Same order as the WSDL reader: a scheme-less path is offered to the locator as text
			// before the URI itself is tried.
			InputStream inputStream = null;
			if (StringUtils.isBlank(uri.getScheme()) && resourceLocator != null) {
				inputStream = resourceLocator.getResourceStream(uri.toString());
			}
			if (inputStream == null) {
				inputStream = URIs.getInputStream(uri, resourceLocator);
			}
			// The system id becomes the schema's source URI and the base of its own imports.
			InputSource inputSource = new InputSource(uri.toString());
			inputSource.setByteStream(inputStream);
			return inputSource;
		} catch (Exception e) {
			// resolveEntity declares no checked exceptions, so every failure, a missing resource
			// included, leaves unchecked.
			throw new IllegalArgumentException("Unable to resolve schema '" + schemaLocation + "' from '" + baseUri + "'", e);
		}
	}
}
