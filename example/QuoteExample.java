/*
 * Reads a WSDL file, serving it and every relative file it refers to from the WSDL's own folder.
 * It then prints each port with its endpoint and the input and output parameters of each
 * operation. Next it builds and prints a request for the operation named in the second argument,
 * using parameter-id=value arguments. Last, it reads the response file and prints each parameter
 * value found there.
 */
import com.cyderex.ws.WebServicesDescriptionFactory;
import com.cyderex.ws.soap.SoapDocumentBuilder;
import com.cyderex.ws.soap.SoapDocumentReader;
import com.cyderex.ws.wsdl.WsdlDefinition;
import com.cyderex.ws.wsdl.WsdlOperation;
import com.cyderex.ws.wsdl.WsdlParameter;
import com.cyderex.ws.wsdl.WsdlPort;
import com.cyderex.xsd.resources.IResourceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import org.dom4j.io.SAXReader;

/**
 * Usage: QuoteExample wsdl-file port/operation response-file [parameter-id=value ...]
 */
public class QuoteExample {

	/**
	 * The caller's part: serves the files of one folder.
	 */
	static class FolderLocator implements IResourceLocator {

		private final File folder;

		FolderLocator(File folder) {
			this.folder = folder;
		}

		@Override
		public InputStream getResourceStream(String path) throws Exception {
			File file = new File(folder, path);
			// Returns null for a missing path or a folder, so the caller can try something else or
			// report the resource as unopenable.
			return file.isFile() ? new FileInputStream(file) : null;
		}

		@Override
		public InputStream getResourceStream(URI uri) throws Exception {
			// An absolute URI is left unserved, so URIs.getInputStream opens it as a URL; a
			// relative one is looked up by its path under the folder.
			return uri.isAbsolute() ? null : getResourceStream(uri.getPath());
		}
	}

	public static void main(String[] args) throws Exception {
		File wsdlFile = new File(args[0]);
		// A bare name such as "quote.wsdl" has a null parent, so the absolute file is taken first
		// to get a real folder.
		WsdlDefinition wsdl = WebServicesDescriptionFactory.getWsdl(wsdlFile.getName(), null, new FolderLocator(wsdlFile.getAbsoluteFile().getParentFile()));
		for (Object service : wsdl.getServices()) {
			WsdlPort port = (WsdlPort) service;
			System.out.println("Port " + port.getName() + " at " + port.getEndpointUrl());
			for (WsdlOperation operation : port.getOperations()) {
				System.out.println("  Operation " + operation.getId() + " in: " + operation.getInputMessage().getParameters() + " out: " + operation.getOutputMessage().getParameters());
			}
		}

		WsdlOperation operation = (WsdlOperation) wsdl.getOperationById(args[1]);
		SoapDocumentBuilder builder = new SoapDocumentBuilder(operation);
		// Parameters start at the fourth argument; with exactly three arguments the range is empty
		// and nothing is set.
		for (String argument : Arrays.copyOfRange(args, 3, args.length)) {
			// Splits at the first '=', so "order$line$@qty=2" gives id "order$line$@qty" and value
			// "2", and a value may itself contain '='.
			builder.setParameter(argument.substring(0, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1));
		}
		System.out.println("Request:");
		System.out.println(builder.build().asXML());

		System.out.println("Response values:");
		SoapDocumentReader reader = new SoapDocumentReader(operation, new SAXReader().read(new File(args[2])));
		for (Map.Entry<WsdlParameter, Object> value : reader.getParameterValues().entrySet()) {
			Object v = value.getValue();
			// Repeated values come back as an array, printed element by element rather than as an
			// array identity.
			System.out.println("  " + value.getKey().getName() + " = " + (v instanceof Object[] ? Arrays.toString((Object[]) v) : v));
		}
	}
}
