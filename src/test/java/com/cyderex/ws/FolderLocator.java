/*
 * Resolves resource paths against a single folder, opening a stream for each regular file, so the
 * WSDL and WADL tests read their fixtures from src/test/resources.
 */
package com.cyderex.ws;

import com.cyderex.xsd.resources.IResourceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;

/**
 * The caller's part: serves the files under a folder, null where there is none.
 */
public class FolderLocator implements IResourceLocator {

	public static final FolderLocator TEST_RESOURCES = new FolderLocator(new File("src/test/resources"));

	private final File folder;

	public FolderLocator(File folder) {
		this.folder = folder;
	}

	@Override
	public InputStream getResourceStream(String path) throws Exception {
		File file = new File(folder, path);
		// Directories and missing paths give null instead of an exception; the caller must close
		// the returned stream.
		return file.isFile() ? new FileInputStream(file) : null;
	}

	@Override
	public InputStream getResourceStream(URI uri) throws Exception {
		// Absolute URIs are never served; a relative one is looked up by its path part alone.
		return uri.isAbsolute() ? null : getResourceStream(uri.getPath());
	}
}
