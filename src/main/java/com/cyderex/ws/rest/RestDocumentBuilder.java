/*
 * Builds error response bodies with an "Error" element holding "Cause" and "Detail", either as
 * dom4j elements for XML or as Jackson ObjectNodes for JSON. A blank cause falls back to the
 * throwable's message. The detail is written by type: a Throwable becomes its full stack trace, a
 * document, element or JSON node is copied or set, and any other object is written with
 * toString().
 */
package com.cyderex.ws.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * RestDocumentBuilder used to build JSON/XML error response document.
 */
public final class RestDocumentBuilder {

	/**
	 * Root XML and JSON error tag
	 */
	public static final String ERROR_TAG = "Error";
	
	/**
	 * XMl and JSON error cause tag
	 */
	public static final String CAUSE_TAG = "Cause";

	/**
	 * XMl and JSON error detail tag
	 */
	public static final String DETAIL_TAG = "Detail";

	/**
	 * Returns an empty object for the caller to fill through the addErrorCause and addErrorDetail
	 * overloads.
	 */
	public static ObjectNode createJsonError() {
		return JsonNodeFactory.instance.objectNode();
	}
	
	/**
	 * A null detail gives an empty object under Detail. For example, cause "" with an exception
	 * whose message is "boom" and a null detail gives {"Cause":"boom","Detail":{}}.
	 */
	public static ObjectNode createJsonError(final String cause, final Throwable throwable, final Object detail) {
		final ObjectNode error = JsonNodeFactory.instance.objectNode();
		String errorCause = cause;
		if (StringUtils.isBlank(errorCause) && (throwable != null)) {
			errorCause = throwable.getMessage();
		}
		error.put(CAUSE_TAG, errorCause);
		if (detail == null) {
			final ObjectNode errorDetail = JsonNodeFactory.instance.objectNode();
			error.set(DETAIL_TAG, errorDetail);
		}
		if (detail instanceof Throwable) {
			error.put(DETAIL_TAG, ExceptionUtils.getFullStackTrace((Throwable) detail));
		} else if (detail instanceof JsonNode) {
			error.set(DETAIL_TAG, (JsonNode) detail);
		} else if (detail != null) {
			error.put(DETAIL_TAG, detail.toString());
		}
		return error;
	}
	/**
	 * Adding the element directly to the document makes Error the root element.
	 */
	public static Element addError(final Document document) {
		return document.addElement(ERROR_TAG);
	}
	
	public static void addErrorCause(final Element error, final String cause, final Throwable throwable) {
		final Element causeElement = error.addElement(CAUSE_TAG);
		String errorCause = cause;
		if (StringUtils.isBlank(errorCause) && (throwable != null)) {
			errorCause = throwable.getMessage();
		}
		// Only the XML cause falls back to a fixed message when it is still null or empty; the
		// JSON overload below has no such default.
		causeElement.setText(StringUtils.defaultIfEmpty(errorCause, "Unable to perform the operation"));
	}
	
	public static void addErrorCause(final ObjectNode error, final String cause, final Throwable throwable) {
		String errorCause = cause;
		if (StringUtils.isBlank(errorCause) && (throwable != null)) {
			errorCause = throwable.getMessage();
		}
		error.put(CAUSE_TAG, errorCause);
	}
	
	public static Element addErrorDetail(final Element error, final Object detail) {
		final Element errorDetail = error.addElement(DETAIL_TAG);
		if (detail instanceof Throwable) {
			errorDetail.addText(ExceptionUtils.getFullStackTrace((Throwable) detail));
		} else if (detail instanceof Document) {
			// A document without a root leaves Detail empty.
			if (((Document) detail).getRootElement() != null) {
				// A copy is added, so the detail's source tree is left unchanged.
				errorDetail.add(((Document) detail).getRootElement().createCopy());
			}
		} else if (detail instanceof Element) {
			errorDetail.add(((Element) detail).createCopy());
		} else if (detail != null) {
			errorDetail.addText(detail.toString());
		}
		return errorDetail;
	}
	
	/**
	 * The new empty Detail object is returned only when detail is null, so the caller can fill it;
	 * every other case returns null.
	 */
	public static ObjectNode addErrorDetail(final ObjectNode error, final Object detail) {
		if (detail == null) {
			final ObjectNode errorDetail = JsonNodeFactory.instance.objectNode();
			error.set(DETAIL_TAG, errorDetail);
			return errorDetail;
		} else if (detail instanceof Throwable) {
			error.put(DETAIL_TAG, ExceptionUtils.getFullStackTrace((Throwable) detail));
		} else if (detail instanceof JsonNode) {
			error.set(DETAIL_TAG, (JsonNode) detail);
		} else {
			error.put(DETAIL_TAG, detail.toString());
		}
		return null;
	}
}
