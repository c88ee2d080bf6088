/*
 * Checks how ContentType.of parses a media type with an optional charset and maps blank text and
 * short names to shared constants, and how its classification predicates answer. A second test
 * checks text lookups for SoapVersion, ServiceMode and ParameterStyle, including an unknown
 * namespace, null input and an empty value.
 */
package com.cyderex.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.ws.wadl.ParameterStyle;

import java.security.InvalidParameterException;

import org.junit.Test;

public class ContentTypeTest {

	@Test
	public void resolvesContentTypes() {
		ContentType html = ContentType.of("text/html;charset=ISO-8859-1");
		assertEquals("text/html", html.mediaType);
		assertEquals("ISO-8859-1", html.charset);
		// The bare name returns the very instance built from the line with a charset, so the
		// instance is shared, charset included, rather than rebuilt.
		assertSame(html, ContentType.of("text/html"));
		// Whitespace-only input resolves to NO_CONTENT, and the short alias json resolves to the
		// JSON constant.
		assertSame(ContentType.NO_CONTENT, ContentType.of(" "));
		assertSame(ContentType.JSON, ContentType.of("json"));
		// text/xml is taken as the SOAP 1.1 content type.
		assertSame(ContentType.SOAP_11, ContentType.of("text/xml"));
		// Another charset of a constant's media type leaves the constant under the bare name.
		assertEquals("ISO-8859-1", ContentType.of("text/plain;charset=ISO-8859-1").charset);
		assertSame(ContentType.TEXT, ContentType.of("text/plain"));

		// A +json suffix counts as JSON even though this media type is not one of the constants.
		assertTrue(ContentType.of("application/ld+json").isJson());
		assertTrue(ContentType.SOAP_12.isXml());
		assertFalse(ContentType.JSON.isXml());
		assertTrue(ContentType.MULTIPART_FORM_DATA.isMultipart());
		assertTrue(ContentType.OCTET_STREAM.isBinaryStream());
		assertFalse(ContentType.TEXT.isBinaryStream());
	}

	@Test
	public void resolvesProtocolNames() {
		assertSame(SoapVersion.SOAP_12, SoapVersion.getByVersion("1.2"));
		assertSame(SoapVersion.SOAP_11, SoapVersion.getByNamespaceUri("http://schemas.xmlsoap.org/soap/envelope/"));
		// An unknown namespace URI throws InvalidParameterException rather than returning null.
		try {
			SoapVersion.getByNamespaceUri("urn:unknown");
			fail();
		} catch (InvalidParameterException expected) {
		}
		assertSame(ServiceMode.REST, ServiceMode.of("rest"));
		// ServiceMode answers null for null input instead of throwing.
		assertNull(ServiceMode.of(null));
		assertSame(ParameterStyle.TEMPLATE, ParameterStyle.getByValue("path"));
		// An empty style value falls back to QUERY, while path maps to TEMPLATE.
		assertSame(ParameterStyle.QUERY, ParameterStyle.getByValue(""));
	}
}
