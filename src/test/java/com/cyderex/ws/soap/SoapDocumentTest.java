/*
 * Exercises the SOAP request builder and response reader on the GetQuote (document/literal, SOAP
 * 1.1) and GetPrice (RPC, SOAP 1.2) operations of the shared test WSDL. Requests are built by
 * setting parameters by id, with $ between path steps and @ marking attributes, and are checked as
 * serialized XML. Responses are read from fixture files into a map keyed by parameter id. The last
 * test feeds values read from a response back into a request to show they are written in the text
 * form they were read from.
 */
package com.cyderex.ws.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.ws.wsdl.WsdlDefinition;
import com.cyderex.ws.wsdl.WsdlDefinitionTest;
import com.cyderex.ws.wsdl.WsdlOperation;
import com.cyderex.ws.wsdl.WsdlParameter;
import com.cyderex.xsd.objects.ByteArrayBinaryObject;

import java.io.File;
import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.junit.Test;

public class SoapDocumentTest {

	private final WsdlDefinition wsdl;
	private final WsdlOperation getQuote;
	private final WsdlOperation getPrice;

	/**
	 * JUnit creates an instance for each test method, so every test works on a freshly parsed
	 * definition.
	 */
	public SoapDocumentTest() throws Exception {
		wsdl = WsdlDefinitionTest.read();
		getQuote = (WsdlOperation) wsdl.getOperationById("QuotePort/GetQuote");
		getPrice = (WsdlOperation) wsdl.getOperationById("PricePort/GetPrice");
	}

	/**
	 * Gets the Body from the document's envelope root.
	 */
	private static Element body(Document document) {
		return SoapDocumentReader.getSOAPBody(document.getRootElement());
	}

	private static Map<String, Object> read(WsdlOperation operation, String file) throws Exception {
		return read(operation, new SAXReader().read(new File("src/test/resources/soap/" + file)));
	}

	/**
	 * Rekeys the reader's map from WsdlParameter objects to their string ids so that tests look
	 * values up by id; parameters sharing an id would overwrite one another.
	 */
	private static Map<String, Object> read(WsdlOperation operation, Document response) throws Exception {
		Map<String, Object> values = new HashMap<>();
		for (Map.Entry<WsdlParameter, Object> entry : new SoapDocumentReader(operation, response).getParameterValues().entrySet()) {
			values.put(entry.getKey().getId(), entry.getValue());
		}
		return values;
	}

	@Test
	public void buildsDocumentLiteralRequest() throws Exception {
		Element trace = DocumentHelper.createElement(QName.get("Trace", "t", "urn:trace"));
		Element limit = DocumentHelper.createElement("any");
		limit.addAttribute("currency", "EUR").setText("10.5");
		// Set out of order: the schema's order is restored.
		Document request = new SoapDocumentBuilder(getQuote)
				.setParameter("GetQuote$@currency", "USD")
				.setParameter("GetQuote$limit", limit)
				.setParameter("GetQuote$line$qty", new Object[] {3, 4})
				.setParameter("GetQuote$line$item", new Object[] {"a", "b"})
				.setParameter("GetQuote$tag", new String[] {"x", "y"})
				.setParameter("GetQuote$customer$@id", 7)
				.setParameter("GetQuote$customer$name", "Ann")
				.setParameter("GetQuote$customer$email", null)
				.setParameter("GetQuote$note", "hi")
				.setParameter("GetQuote$symbol", "ACME")
				.addHeader(trace)
				.build();
		// The added header keeps its own namespace and becomes the first child of Header.
		assertEquals(trace.getQName(), request.getRootElement().element("Header").elements().get(0).getQName());
		// The expected XML has the wrapper in urn:quote with its currency attribute; customer has
		// no email because that value was null; one tag element for each array entry; parallel
		// item and qty arrays paired by index into two line elements; note qualified in urn:types;
		// and the given element's attribute and text copied under the schema name limit.
		assertEquals("<g:GetQuote xmlns:g=\"urn:quote\" currency=\"USD\"><g:symbol>ACME</g:symbol>"
				+ "<g:customer id=\"7\"><n:name xmlns:n=\"urn:types\">Ann</n:name></g:customer><g:tag>x</g:tag><g:tag>y</g:tag>"
				+ "<g:line><g:item>a</g:item><g:qty>3</g:qty></g:line><g:line><g:item>b</g:item><g:qty>4</g:qty></g:line>"
				+ "<n:note xmlns:n=\"urn:types\">hi</n:note><g:limit currency=\"EUR\">10.5</g:limit></g:GetQuote>",
				body(request).elements().get(0).asXML());
	}

	@Test
	public void takesWholePartAsElement() throws Exception {
		Element part = DocumentHelper.createElement("anything");
		part.addElement(QName.get("symbol", "urn:quote")).setText("ACME");
		// Setting the part name parameters to an element uses that element's children as the
		// wrapper's content, and the element's own name is dropped.
		Document request = new SoapDocumentBuilder(getQuote).setParameter("parameters", part).build();
		assertEquals("<g:GetQuote xmlns:g=\"urn:quote\"><symbol xmlns=\"urn:quote\">ACME</symbol></g:GetQuote>", body(request).elements().get(0).asXML());
		try {
			// limit, which the reader returns as an Element, does not accept a plain string.
			new SoapDocumentBuilder(getQuote).setParameter("GetQuote$limit", "10").build();
			fail();
		} catch (InvalidParameterException expected) {
		}
	}

	@Test
	public void buildsRpcRequest() throws Exception {
		// RPC ids omit any wrapper name; the bytes 10 and 255 are written as 0AFF, so signature's
		// type encodes as hex, while photo below encodes as base64.
		Document request = new SoapDocumentBuilder(getPrice)
				.setParameter("symbol", "ACME")
				.setParameter("customer$name", "Bob")
				.setParameter("signature", new ByteArrayBinaryObject("signature", new byte[] {10, (byte) 255}))
				.build();
		// The envelope namespace follows the operation's SOAP 1.2 binding.
		assertEquals(SoapVersion.SOAP_12.namespaceUri, request.getRootElement().getNamespaceURI());
		Element wrapper = body(request).elements().get(0);
		// The RPC wrapper takes the operation name in the binding namespace, while the parts under
		// it stay unqualified.
		assertEquals(QName.get("GetPrice", "urn:quote:rpc"), wrapper.getQName());
		assertEquals("ACME", wrapper.elementText("symbol"));
		assertEquals("0AFF", wrapper.elementText("signature"));
		// Only the field that was set appears under customer, and its name element is qualified in
		// urn:types.
		assertEquals("<customer><n:name xmlns:n=\"urn:types\">Bob</n:name></customer>", wrapper.element("customer").asXML());
	}

	@Test
	public void readsDocumentLiteralResponse() throws Exception {
		// Each leaf is converted by its schema type: an int, a Boolean, a BigDecimal that keeps
		// its scale, a Calendar and a ByteArrayBinaryObject; repeated leaves come back as Object
		// arrays.
		Map<String, Object> values = read(getQuote, "quote-response.xml");
		assertEquals(1200, values.get("GetQuoteResponse$volume"));
		assertEquals(Boolean.TRUE, values.get("GetQuoteResponse$open"));
		assertEquals(new BigDecimal("12.50"), values.get("GetQuoteResponse$price"));
		assertEquals(1714558530000L, ((Calendar) values.get("GetQuoteResponse$time")).getTimeInMillis());
		assertArrayEquals(new byte[] {1, 2, 3}, ((ByteArrayBinaryObject) values.get("GetQuoteResponse$chart")).getBytes());
		assertArrayEquals(new Object[] {"ACME", "ACM"}, (Object[]) values.get("GetQuoteResponse$alias"));
		// Text that does not convert is kept as text.
		assertArrayEquals(new Object[] {5, "n/a"}, (Object[]) values.get("GetQuoteResponse$trade$qty"));
		// limit is returned as the Element itself, with its attributes included.
		assertEquals("EUR", ((Element) values.get("GetQuoteResponse$limit")).attributeValue("currency"));
		// The wrapper's status attribute is read as an int.
		assertEquals(1, values.get("GetQuoteResponse$@status"));
	}

	@Test
	public void readsRpcResponse() throws Exception {
		// The wrapper is written without the body's namespace.
		Map<String, Object> values = read(getPrice, "price-response.xml");
		// Here price comes back as the string 12.50 and is not converted, while seller's id
		// attribute becomes an int.
		assertEquals("12.50", values.get("price"));
		assertEquals("Bob", values.get("seller$name"));
		assertEquals(3, values.get("seller$@id"));

		// A wrapper qualified in urn:quote:rpc under another envelope prefix is read just the
		// same.
		Document qualified = DocumentHelper.parseText("<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"><e:Body>"
				+ "<r:GetPriceResponse xmlns:r=\"urn:quote:rpc\"><price>1</price></r:GetPriceResponse></e:Body></e:Envelope>");
		assertEquals("1", read(getPrice, qualified).get("price"));
		// An envelope with no Body yields an empty map rather than an error.
		assertTrue(read(getPrice, DocumentHelper.parseText("<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"/>")).isEmpty());
	}

	@Test
	public void valuesReadAreWrittenBackAsRead() throws Exception {
		Map<String, Object> values = read(getQuote, "quote-response.xml");
		// The chart bytes 1, 2 and 3 are written to photo as base64 AQID, the Calendar is written
		// as the same instant in UTC form, and the mixed array keeps its unconverted text n/a in
		// the second line.
		Document request = new SoapDocumentBuilder(getQuote)
				.setParameter("GetQuote$photo", values.get("GetQuoteResponse$chart"))
				.setParameter("GetQuote$at", values.get("GetQuoteResponse$time"))
				.setParameter("GetQuote$line$qty", values.get("GetQuoteResponse$trade$qty"))
				.build();
		Element getQuoteElement = body(request).elements().get(0);
		assertEquals("AQID", getQuoteElement.elementText("photo"));
		assertEquals("2024-05-01T10:15:30Z", getQuoteElement.elementText("at"));
		assertEquals("n/a", getQuoteElement.elements("line").get(1).elementText("qty"));
	}
}
