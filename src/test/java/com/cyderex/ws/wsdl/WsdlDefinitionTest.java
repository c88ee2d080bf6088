/*
 * Reads the quote WSDL fixture with a host variable substituted, then checks its services,
 * operations, binding details and flattened parameter lists. It also checks how base types resolve
 * through restrictions and which containers are recorded for each leaf. The static read is the
 * source of the definition for the SOAP and XML document tests as well, so a change to the fixture
 * affects those tests too.
 */
package com.cyderex.ws.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.ws.FolderLocator;
import com.cyderex.ws.WebServiceException;
import com.cyderex.ws.WebService;
import com.cyderex.ws.WebServicesDescriptionFactory;
import com.cyderex.ws.soap.SoapMessageStyle;
import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.xsd.ObjectInfo;
import com.cyderex.xsd.XsdBaseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.junit.Test;

public class WsdlDefinitionTest {

	/**
	 * Each call parses the fixture anew, and a failure to read surfaces as WebServiceException.
	 */
	public static WsdlDefinition read() throws WebServiceException {
		return WebServicesDescriptionFactory.getWsdl("wsdl/quote.wsdl", Collections.singletonMap("host", "http://localhost:8080"), FolderLocator.TEST_RESOURCES);
	}

	/**
	 * Collects display names, which use / between steps and may carry an [array] or (BLOB) marker.
	 */
	static List<String> names(List<WsdlParameter> parameters) {
		List<String> names = new ArrayList<>();
		for (WsdlParameter parameter : parameters) {
			names.add(parameter.getName());
		}
		return names;
	}

	@Test
	public void readsWsdlIntoServicesAndOperations() throws Exception {
		WsdlDefinition wsdl = read();
		List<String> ports = new ArrayList<>();
		for (WebService service : wsdl.getServices()) {
			ports.add(service.getId());
		}
		// Services are compared as a set so their order is not relied on; their ids are the port
		// names.
		assertEquals(new HashSet<>(Arrays.asList("QuotePort", "PricePort")), new HashSet<>(ports));
		// A service can also be found by its endpoint URL, which is built from the host value.
		assertSame(wsdl.getServiceById("PricePort"), wsdl.getServiceByEndpointURL("http://localhost:8080/price"));

		WsdlOperation getQuote = (WsdlOperation) wsdl.getOperationById("QuotePort/GetQuote");
		assertEquals(SoapVersion.SOAP_11, getQuote.getSoapVersion());
		assertEquals("urn:quote#GetQuote", getQuote.getSoapActionUri());
		assertEquals(SoapMessageStyle.DOCUMENT, getQuote.getBindingStyle());
		// In document style the input message reports an empty namespace, while the RPC output
		// below carries the binding namespace.
		assertEquals("", getQuote.getInputMessage().getNamespaceUri());
		// The list is flattened depth first in schema order, with each type's attributes after its
		// elements: customer's @id follows phone, and the wrapper's @currency comes last.
		assertEquals(Arrays.asList("GetQuote/symbol", "GetQuote/customer/name", "GetQuote/customer/email", "GetQuote/customer/phone", "GetQuote/customer/@id",
				"GetQuote/tag [array]", "GetQuote/line/item", "GetQuote/line/qty", "GetQuote/note", "GetQuote/photo (BLOB)",
				"GetQuote/at", "GetQuote/category/name", "GetQuote/category/sub", "GetQuote/limit", "GetQuote/@currency"),
				names(getQuote.getInputMessage().getParameters()));

		WsdlOperation getPrice = (WsdlOperation) wsdl.getOperationById("PricePort/GetPrice");
		assertEquals(SoapVersion.SOAP_12, getPrice.getSoapVersion());
		assertEquals(SoapMessageStyle.RPC, getPrice.getBindingStyle());
		assertEquals("urn:quote:rpc", getPrice.getOutputMessage().getNamespaceUri());
		// In RPC style the part names head each path and no wrapper name appears.
		assertEquals(Arrays.asList("symbol", "customer/name", "customer/email", "customer/phone", "customer/@id", "signature (BLOB)"),
				names(getPrice.getInputMessage().getParameters()));
	}

	@Test
	public void unreadableLocationFails() {
		try {
			// A location that cannot be read must end in WebServiceException.
			WebServicesDescriptionFactory.getWsdl("wsdl/missing.wsdl", null, FolderLocator.TEST_RESOURCES);
			fail();
		} catch (WebServiceException expected) {
		}
	}

	@Test
	public void baseTypeFollowsRestrictions() throws Exception {
		WsdlDefinition wsdl = read();
		// Custom simple types resolve through their restrictions to a built-in base, even across
		// namespaces, and a built-in type resolves to itself.
		assertEquals(XsdBaseType.BASE64BINARY, XsdBaseType.get((XmlSchemaSimpleType) wsdl.getSchemas().getTypeByQName(new QName("urn:types", "Blob")), wsdl.getSchemas()));
		assertEquals(XsdBaseType.HEXBINARY, XsdBaseType.get((XmlSchemaSimpleType) wsdl.getSchemas().getTypeByQName(new QName("urn:common", "Hex")), wsdl.getSchemas()));
		assertEquals(XsdBaseType.INT, XsdBaseType.get((XmlSchemaSimpleType) wsdl.getSchemas().getTypeByQName(XsdBaseType.INT.qName), wsdl.getSchemas()));
	}

	@Test
	public void walkKeepsContainersOfEachLeaf() throws Exception {
		WsdlMessage input = ((WsdlOperation) read().getOperationById("QuotePort/GetQuote")).getInputMessage();
		// The attribute of an extended base type sits under the element of the derived type.
		ObjectInfo id = info(input, "GetQuote$customer$@id");
		// Containers run from the outermost element down, and the leaf itself is excluded.
		assertEquals(Arrays.asList("GetQuote", "customer"), containerNames(id));
		assertTrue(id.getXmlSchemaObject() instanceof XmlSchemaAttribute);
		// A reference leaf is the referenced element, named in its own namespace.
		ObjectInfo note = info(input, "GetQuote$note");
		assertEquals(new QName("urn:types", "note"), ((XmlSchemaElement) note.getXmlSchemaObject()).getQName());
		// Repeated containers keep their occurrences; their leaves are single.
		ObjectInfo item = info(input, "GetQuote$line$item");
		// Index 1 is the line container, which repeats.
		assertTrue(item.getParentContainers().get(1).getMaxOccurs() > 1);
		assertFalse(item.isMaxCardMany());
		// A type already open on the path ends the walk with a leaf of complex type.
		ObjectInfo sub = info(input, "GetQuote$category$sub");
		assertEquals(Arrays.asList("GetQuote", "category"), containerNames(sub));
		// Here that type is Category, so sub is a leaf even though its type is complex.
		assertEquals(new QName("urn:quote", "Category"), sub.getXmlSchemaType().getQName());
	}

	/**
	 * When no parameter matches, throws AssertionError naming the id, which fails the test with
	 * that id.
	 */
	private static ObjectInfo info(WsdlMessage message, String id) {
		for (WsdlParameter parameter : message.getParameters()) {
			if (parameter.getId().equals(id)) {
				return parameter.getInfo();
			}
		}
		throw new AssertionError(id);
	}

	/**
	 * Maps the parent containers to their local names, keeping their stored order.
	 */
	private static List<String> containerNames(ObjectInfo info) {
		List<String> names = new ArrayList<>();
		for (XmlSchemaElement container : info.getParentContainers()) {
			names.add(container.getName());
		}
		return names;
	}
}
