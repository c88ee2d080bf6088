/*
 * Reads a WADL fixture through WebServicesDescriptionFactory, with a base variable substituted
 * into resource URLs, and checks the resulting resources, methods, parameters and representations.
 * A second test checks that an unknown schema element in a representation makes the read fail.
 * Methods are looked up by ids built from the resource URL and either the method's own id or its
 * verb with header and query parameter names.
 */
package com.cyderex.ws.wadl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.ws.ContentType;
import com.cyderex.ws.FolderLocator;
import com.cyderex.ws.WebServiceException;
import com.cyderex.ws.WebServicesDescriptionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.Test;

public class WadlApplicationTest {

	private static final String ORDERS = "http://localhost:8080/api/orders";

	@Test
	public void readsWadlIntoResourcesAndMethods() throws Exception {
		// The base entry of the map ends up in every endpoint URL checked below.
		WadlApplication wadl = WebServicesDescriptionFactory.getWadl("wadl/orders.wadl", Collections.singletonMap("base", "http://localhost:8080"), FolderLocator.TEST_RESOURCES);
		List<String> ids = new ArrayList<>();
		for (WadlResource resource : wadl.getResources()) {
			ids.add(resource.getId() + " " + resource.getEndpointUrl());
		}
		// Resource ids are the full URL except for the nested lines resource, whose id stays its
		// relative path even though its endpoint URL is resolved.
		assertEquals(Arrays.asList(ORDERS + " " + ORDERS, ORDERS + "/{id} " + ORDERS + "/{id}", "lines " + ORDERS + "/{id}/lines"), ids);

		// An id without a method id gives the verb, then the header names in one bracket, then the
		// query names in another, with [array] marking a repeating parameter.
		WadlMethod list = wadl.getMethodById(ORDERS + "/GET[X-Token][limit,tag [array]]");
		// Request parameters follow the same order as the id: the header first, then the query
		// parameters.
		WadlParameter token = list.getRequest().getParameters().get(0);
		assertEquals(ParameterStyle.HEADER, token.getStyle());
		assertTrue(token.isRequired());
		WadlParameter limit = list.getRequest().getParameters().get(1);
		assertEquals("int", limit.getType().getName());
		assertEquals("10", limit.getDefaultValue());
		assertTrue(list.getRequest().getParameters().get(2).isRepeating());
		// A second GET on the same resource differs only by its query parameters, which keeps the
		// ids unique.
		WadlParameter since = wadl.getMethodById(ORDERS + "/GET[X-Token][since]").getRequest().getParameters().get(1);
		assertEquals("2020-01-01", since.getFixedValue());

		WadlMethod post = wadl.getMethodById(ORDERS + "/POST");
		// Representations are found by content type; the response status is read as an int.
		assertEquals(201, post.getResponse().getStatus());
		assertEquals("Text", post.getResponse().getRepresentationByContentType(ContentType.TEXT).getName());
		List<String> body = new ArrayList<>();
		for (BodyParameter parameter : post.getRequest().getRepresentationByContentType(ContentType.JSON).getParameters()) {
			body.add(parameter.getName());
		}
		// JSON body parameters are named by path, with / between steps and @ for attributes.
		assertEquals(Arrays.asList("order/customer", "order/line/sku", "order/line/@qty"), body);
		// The octet-stream representation is named BinaryStream.
		assertEquals("BinaryStream", post.getRequest().getRepresentationByContentType(ContentType.OCTET_STREAM).getName());

		WadlResource order = wadl.getResourceById(ORDERS + "/{id}");
		WadlMethod get = order.getMethods().get(0);
		// A method that declares an id is registered under that id instead of its verb.
		assertSame(get, wadl.getMethodById(ORDERS + "/{id}/getOrder"));
		assertEquals(ParameterStyle.TEMPLATE, get.getRequest().getParameters().get(0).getStyle());
		// The XML representation is named after its element, status.
		assertEquals("status", get.getResponse().getRepresentationByContentType(ContentType.of("application/xml")).getName());
		// DELETE declares no id, so the verb forms its id.
		assertEquals(ORDERS + "/{id}/DELETE", order.getMethods().get(1).getId());
		// A content type the request does not declare gives null.
		assertNull(post.getRequest().getRepresentationByContentType(ContentType.TEXT));
		WadlRequest put = order.getMethods().get(2).getRequest();
		assertSame(put.getRepresentations().get(0), put.getRepresentationByContentType(ContentType.JSON));
		// A parameter without schema information still has a name.
		assertEquals("a/b", new BodyParameter("a$b", null).getName());
	}

	@Test
	public void unknownRepresentationElementFails() {
		try {
			WebServicesDescriptionFactory.getWadl("wadl/unknown-element.wadl", null, FolderLocator.TEST_RESOURCES);
			fail();
		} catch (WebServiceException expected) {
			// The message is nested below the thrown exception, so the full stack trace is
			// searched for the prefixed element name.
			assertTrue(ExceptionUtils.getFullStackTrace(expected).contains("Unrecognized XML schema element 'o:missing'"));
		}
	}
}
