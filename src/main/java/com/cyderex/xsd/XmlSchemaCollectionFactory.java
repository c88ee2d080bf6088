package com.cyderex.xsd;

import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.resources.XsdURIResolver;

import org.apache.ws.commons.schema.XmlSchemaCollection;

/**
 * Creates schema collections that resolve their imports through a resource locator.
 */
public final class XmlSchemaCollectionFactory {

	private XmlSchemaCollectionFactory() {
	}

	public static XmlSchemaCollection create(IResourceLocator resourceLocator) {
		XmlSchemaCollection schemas = new XmlSchemaCollection();
		// Set before any schema is read, so every import and include, nested ones too, goes
		// through the locator.
		schemas.setSchemaResolver(new XsdURIResolver(resourceLocator));
		return schemas;
	}
}
