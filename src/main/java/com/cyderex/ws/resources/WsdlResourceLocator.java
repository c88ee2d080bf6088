/*
 * Adapts an IResourceLocator to the WSDLLocator interface used when reading WSDL documents. The
 * base document is opened lazily from the configured path. Each import is resolved in order: as an
 * absolute path, then against its parent, then against the base path. Every InputSource handed out
 * is kept in a set, so close() must be called once reading ends to release their streams.
 */
package com.cyderex.ws.resources;

import com.cyderex.xsd.resources.IResourceLocator;

import java.io.InputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import javax.wsdl.xml.WSDLLocator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;

/**
 * The WsdlResourceLocator encapsuates the IResourceLocator and provides a WSDLLocator implementation.
 */
public class WsdlResourceLocator implements WSDLLocator {

	private final String resourcePath;
	private final IResourceLocator resourceLocator;
	/**
	 * Cached after the first call, so the base stream is opened only once however often it is
	 * requested.
	 */
	private InputSource baseInputSource = null;
	private String latestImport;
	/**
	 * Every source handed out, base and imports, so close() can release their byte streams.
	 */
	private Set<InputSource> inputSources = new HashSet<InputSource>();
	
	public WsdlResourceLocator(final String resourcePath, final IResourceLocator resourceLocator) {
		this.resourceLocator = resourceLocator;
		this.resourcePath = resourcePath;
	}

	@Override
	public InputSource getBaseInputSource() {
		if (this.baseInputSource == null) {
			this.baseInputSource = new InputSource(this.resourcePath);
			try {
				// A plain path such as "wsdl/service.wsdl" is passed to the locator as a string;
				// anything with "://" or starting with "file:/" is parsed as a URI first.
				if (this.resourcePath.indexOf("://") == -1 && !this.resourcePath.startsWith("file:/")) {
					this.baseInputSource.setByteStream(this.resourceLocator.getResourceStream(this.resourcePath));
				} else {
					this.baseInputSource.setByteStream(this.resourceLocator.getResourceStream(new URI(this.resourcePath)));
				}
			} catch (Exception e) {
				throw new RuntimeException("Unable to read WSDL for path '" + this.resourcePath + "'", e);
			}
			this.inputSources.add(this.baseInputSource);
		}
		return this.baseInputSource;
	}

	@Override
	public InputSource getImportInputSource(final String parentLocation, final String importLocation) {
		try {
			// An index of zero or below covers schemeless locations, relative or absolute, as well
			// as a leading "://".
			if (importLocation.indexOf("://") <= 0) {
				InputStream is = null;
				URI importURI = null;
				// An absolute path is tried as given first; importURI is set here even if no
				// stream comes back.
				if (importLocation.startsWith("/")) {
					importURI = new URI(importLocation);
					is = this.resourceLocator.getResourceStream(importLocation);
				}
				// If there is no stream yet, the import is resolved against the importing
				// document's location.
				if (is == null) {
					importURI = getUri(parentLocation, importLocation);
					is = this.resourceLocator.getResourceStream(importURI.toString());
				}
				// As a last resort, the import is resolved against the base WSDL path.
				if (is == null) {
					importURI = getUri(getBaseURI(), importLocation);
					is = this.resourceLocator.getResourceStream(importURI.toString());
				}
				if (importURI == null) {
					throw new IllegalArgumentException("Unable to resolve resource '" + importLocation + "' from parent location '" + parentLocation + "'");
				}
				// The normalized id becomes both the source's system id and latestImport, so
				// nested imports resolve relative to it.
				final String systemId = importURI.normalize().toString();
				final InputSource inputSource = new InputSource();
				inputSource.setSystemId(systemId);
				inputSource.setByteStream(is);
				this.inputSources.add(inputSource);
				this.latestImport = systemId;
				return inputSource;
			} else {
				try {
					final URI importURI = new URI(importLocation).normalize();
					final InputSource inputSource = new InputSource();
					inputSource.setByteStream(this.resourceLocator.getResourceStream(importURI));
					inputSource.setSystemId(importURI.toString());
					this.inputSources.add(inputSource);
					this.latestImport = importURI.toString();
					return inputSource;
				} catch (Exception e) {
					throw new RuntimeException("Unable to read WSDL resource for path '" + importLocation + "'", e);
				}
			}
		} catch (Exception e) {
			// Wraps any failure in this method, including those from the branch above, with the
			// base resource path.
			throw new RuntimeException("Unable to read resource from path '" + this.resourcePath + "'", e);
		}
	}
	
	/**
	 * Resolves an import against the directory of its parent. For example, parent
	 * "a/b/svc.wsdl?x=1" with import "types.xsd" drops the query, keeps "a/b" and gives
	 * "a/b/types.xsd". A parent with no "/" after its first character, such as "svc.wsdl" or
	 * "/svc.wsdl", yields "/types.xsd".
	 */
	private URI getUri(final String parentLocation, final String importLocation) throws Exception {
		String parent = parentLocation;
		if (parent.indexOf("?") > 0) {
			parent = StringUtils.substringBefore(parent, "?");
		}
		parent = StringUtils.removeEnd(parent, "/");
		if (parent.indexOf("/") > 0) {
			parent = StringUtils.substringBeforeLast(parent, "/");
		} else {
			parent = "";
		}
		final String path = parent + "/" + StringUtils.removeStart(importLocation, "/");
		// Spaces are escaped first because the URI constructor rejects raw spaces.
		return new URI(StringUtils.replace(path, " ", "%20")).normalize();
	}

	@Override
	public String getBaseURI() {
		return this.resourcePath;
	}

	@Override
	public String getLatestImportURI() {
		return this.latestImport;
	}

	@Override
	public void close() {
		// Each stream is closed on its own, so one failure does not stop the others.
		for (final InputSource inputSource : this.inputSources) {
			try {
				IOUtils.closeQuietly(inputSource.getByteStream());
			} catch (Exception e) {
				// Ignore error
			}
		}
	}

}
