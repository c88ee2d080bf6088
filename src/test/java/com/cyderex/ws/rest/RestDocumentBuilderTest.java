/*
 * Checks the JSON and XML error documents RestDocumentBuilder produces. Cause comes from the
 * message, or from the exception's message when the message is blank, or else from a fixed text.
 * Detail holds either a supplied node or element, or an exception's stack trace.
 */
package com.cyderex.ws.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class RestDocumentBuilderTest {

	@Test
	public void buildsJsonError() {
		// A blank message defers to the exception's message, and a null detail still yields an
		// empty Detail object.
		ObjectNode error = RestDocumentBuilder.createJsonError(" ", new IllegalStateException("boom"), null);
		assertEquals("{\"Cause\":\"boom\",\"Detail\":{}}", error.toString());

		ObjectNode detail = JsonNodeFactory.instance.objectNode().put("code", 7);
		assertEquals("{\"Cause\":\"bad\",\"Detail\":{\"code\":7}}", RestDocumentBuilder.createJsonError("bad", null, detail).toString());

		ObjectNode built = RestDocumentBuilder.createJsonError();
		// A bare error object is filled step by step; with a null message the exception's message
		// becomes the cause, and an exception given as detail becomes its stack trace text.
		RestDocumentBuilder.addErrorCause(built, null, new IllegalStateException("down"));
		RestDocumentBuilder.addErrorDetail(built, new IllegalStateException("trace"));
		assertEquals("down", built.get(RestDocumentBuilder.CAUSE_TAG).asText());
		assertTrue(built.get(RestDocumentBuilder.DETAIL_TAG).asText().startsWith("java.lang.IllegalStateException: trace"));
	}

	@Test
	public void buildsXmlError() {
		Document document = DocumentHelper.createDocument();
		// addError returns the Error element, and the cause and detail added to it keep that
		// order, Cause then Detail.
		Element error = RestDocumentBuilder.addError(document);
		RestDocumentBuilder.addErrorCause(error, "", new IllegalArgumentException("no id"));
		Element field = DocumentHelper.createElement("field");
		field.setText("id");
		RestDocumentBuilder.addErrorDetail(error, field);
		assertEquals("<Error><Cause>no id</Cause><Detail><field>id</field></Detail></Error>", error.asXML());

		Element empty = RestDocumentBuilder.addError(DocumentHelper.createDocument());
		// With neither a message nor an exception, the cause falls back to a fixed generic text.
		RestDocumentBuilder.addErrorCause(empty, null, null);
		RestDocumentBuilder.addErrorDetail(empty, new IllegalStateException("trace"));
		assertEquals("Unable to perform the operation", empty.elementText(RestDocumentBuilder.CAUSE_TAG));
		assertTrue(empty.elementText(RestDocumentBuilder.DETAIL_TAG).startsWith("java.lang.IllegalStateException: trace"));
	}
}
