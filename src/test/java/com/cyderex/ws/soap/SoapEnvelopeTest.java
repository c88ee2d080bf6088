/*
 * Checks the static envelope helpers of SoapDocumentBuilder and SoapDocumentReader. It covers
 * creating an envelope with a default or a given SOAP version, placing the Header, the different
 * fault layouts for SOAP 1.1 and 1.2, and finding Header, Body and Fault in an envelope that uses
 * a prefix other than SOAP.
 */
package com.cyderex.ws.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class SoapEnvelopeTest {

	@Test
	public void addsHeaderBeforeExistingBody() {
		// A null version falls back to SoapVersion.DEFAULT.
		Element envelope = SoapDocumentBuilder.addSOAPEnvelope(DocumentHelper.createDocument(), null);
		Element body = SoapDocumentBuilder.addSOAPBody(envelope);
		// The header is added after the body but is placed before it, since Header must come first
		// in the envelope; both use the SOAP prefix.
		Element header = SoapDocumentBuilder.addSOAPHeader(envelope);
		assertEquals(SoapVersion.DEFAULT.namespaceUri, envelope.getNamespaceURI());
		assertEquals(Arrays.asList(header, body), envelope.elements());
		assertEquals("SOAP:Header", header.getQualifiedName());
	}

	@Test
	public void buildsSoap11Fault() {
		Element envelope = SoapDocumentBuilder.addSOAPEnvelope(DocumentHelper.createDocument(), SoapVersion.SOAP_11);
		// In 1.1 the code is SOAP:Client, an empty message falls back to the generic faultstring,
		// and the exception's stack trace goes into detail/cause.
		Element fault = SoapDocumentBuilder.addSOAPFault(SoapDocumentBuilder.addSOAPBody(envelope), "", new IllegalStateException("boom"));
		assertEquals("SOAP:Client", fault.elementText("faultcode"));
		assertEquals("Unable to perform the operation", fault.elementText("faultstring"));
		assertTrue(fault.element("detail").elementText("cause").startsWith("java.lang.IllegalStateException: boom"));
	}

	@Test
	public void buildsSoap12Fault() {
		Element envelope = SoapDocumentBuilder.addSOAPEnvelope(DocumentHelper.createDocument(), SoapVersion.SOAP_12);
		// In 1.2 the fault uses Code/Value with Sender and a Reason/Text tagged en-US, and
		// addSOAPFaultDetail places the given element inside Detail.
		Element fault = SoapDocumentBuilder.addSOAPFault(SoapDocumentBuilder.addSOAPBody(envelope), "bad input");
		Element detail = DocumentHelper.createElement("field");
		SoapDocumentBuilder.addSOAPFaultDetail(fault, detail);
		assertEquals("<SOAP:Fault xmlns:SOAP=\"http://www.w3.org/2003/05/soap-envelope\"><SOAP:Code><SOAP:Value>SOAP:Sender</SOAP:Value></SOAP:Code>"
				+ "<SOAP:Reason><SOAP:Text xml:lang=\"en-US\">bad input</SOAP:Text></SOAP:Reason>"
				+ "<SOAP:Detail><field/></SOAP:Detail></SOAP:Fault>", fault.asXML());
	}

	@Test
	public void readsEnvelopeWithAnotherPrefix() throws Exception {
		Element envelope = DocumentHelper.parseText("<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<e:Header><h/></e:Header><e:Body><e:Fault/></e:Body></e:Envelope>").getRootElement();
		// Lookups go by namespace rather than by prefix, so the e: envelope is found.
		assertEquals("h", SoapDocumentReader.getSOAPHeader(envelope).element("h").getName());
		Element fault = SoapDocumentReader.getSOAPFault(envelope);
		// The Fault is found inside Body and is also the Body's first child.
		assertSame(SoapDocumentReader.getSOAPBody(envelope), fault.getParent());
		assertSame(fault, SoapDocumentReader.getSOAPBodyFirstChild(envelope));
	}
}
