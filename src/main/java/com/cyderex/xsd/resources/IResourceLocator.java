package com.cyderex.xsd.resources;

import java.io.InputStream;
import java.net.URI;

/**
 * Opens the documents a description refers to; the caller of the library implements it.
 */
public interface IResourceLocator {

	/**
	 * @param path the resource path
	 * @return the resource stream, or null when nothing is there
	 */
	InputStream getResourceStream(String path) throws Exception;

	/**
	 * @param uri the resource URI
	 * @return the resource stream, or null when nothing is there
	 */
	InputStream getResourceStream(URI uri) throws Exception;
}
