package com.cyderex.ws;

import com.cyderex.ws.wadl.WadlApplication;
import com.cyderex.ws.wadl.WadlDocuments;
import com.cyderex.ws.wsdl.WsdlDefinition;
import com.cyderex.ws.wsdl.WsdlDocuments;
import com.cyderex.xsd.resources.IResourceLocator;

import java.io.InputStream;
import java.util.Map;

import javax.wsdl.Definition;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * Factory methods to read WSDL and WADL web services descriptions.
 */
public final class WebServicesDescriptionFactory {
	
	private WebServicesDescriptionFactory() {
	}

	/**
	 * @param location the wsdl location to parse
	 * @param placeholders a map containing the placeholders to resolve
	 * @param resourceLocator the resource locator adapter
	 * @return the corresponding WsdlDefinition
	 * @throws WebServiceException error occurred during parsing
	 */
	public static WsdlDefinition getWsdl(final String location, final Map<String, String> placeholders, final IResourceLocator resourceLocator) throws WebServiceException {
		// A null location yields null instead of an exception, so callers must check the result.
		if (location == null) {
			return null;
		}
		try {
			final Definition wsdlDefinition = WsdlDocuments.readDefinition(location, resourceLocator);
			// A null placeholder map skips variable resolution; the document is used as read.
			if (placeholders != null) {
				WsdlDocuments.resolveVariables(wsdlDefinition, placeholders);
			}
			return new WsdlDefinition(wsdlDefinition, resourceLocator);
		} catch (Exception e) {
			throw new WebServiceException("Unable to read WSDL document at '" + location + "'", e);
		}
	}
	
	/**
	 * @param location the wadl location to parse
	 * @param placeholders a map containing the placeholders to resolve
	 * @param resourceLocator the resource locator adapter
	 * @return the corresponding WadlApplication
	 * @throws WebServiceException error occurred during parsing
	 */
	public static WadlApplication getWadl(final String location, final Map<String, String> placeholders, final IResourceLocator resourceLocator) throws WebServiceException {
		if (location == null) {
			return null;
		}
		try {
			final Document wadlDocument = getDocument(location, resourceLocator);
			if (placeholders != null) {
				WadlDocuments.resolveVariables(wadlDocument, placeholders);
			}
			return new WadlApplication(wadlDocument, location, resourceLocator);
		} catch (Exception e) {
			throw new WebServiceException("Unable to read WADL document at '" + location + "'", e);
		}
	}
	
	private static Document getDocument(final String location, final IResourceLocator resourceLocator) throws WebServiceException {
		Document document = null;
		InputStream inputStream = null;
		try {
			inputStream = resourceLocator.getResourceStream(location);
			final SAXReader reader = new SAXReader();
			// Do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = reader.read(inputStream);
		} catch (Exception e) {
			throw new WebServiceException("Unable to read WADL document", e);
		} finally {
			// The stream is closed whether parsing succeeds or fails; the parsed document does not
			// depend on it afterwards.
			IOUtils.closeQuietly(inputStream);
		}
		return document;
	}
}
