/*
 * Builds the parameters and body representations of a WADL request from its method element and
 * exposes them as read-only collections. The constructor gathers parameters in a fixed order:
 * first URL template names not declared as params on the parent resource, then the resource's own
 * params, then the request element's params. Representations are added only when the HTTP method
 * allows a body. They share the description's schema collection and parameter cache, and a
 * media-type map backs exact and wildcard lookup. computeSignature condenses headers, other params
 * and representation names into one sorted string.
 */
package com.cyderex.ws.wadl;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.WebServiceException;
import com.cyderex.ws.WebServiceMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Java representation of the WADL {@code &lt;request&gt;} element,
 * suitably enhanced.
 * <p>
 * <b>See also</b> <a href="https://www.w3.org/Submission/wadl/#request">WADL specification</a>
 */
public class WadlRequest implements WebServiceMessage {

	private final List<WadlParameter> parameters;

	private final List<WadlRepresentation> representations;

	private final Map<String, WadlRepresentation> representationsByMediaType;

	WadlRequest(Element methodDef, WadlMethod method) throws WebServiceException {
		List<WadlParameter> tempParameters = new ArrayList<>();
		List<WadlRepresentation> tempRepresentations = new ArrayList<>();
		Map<String, WadlRepresentation> tempRepresentationsByMediaType = new LinkedHashMap<>();
		XmlSchemaCollection schemas = method.getDescription().getSchemas();
		Map<String, List<BodyParameter>> parameterCache = method.getDescription().getParameterCache();
		String xpath = new StringBuilder()
			.append("*[local-name()='").append(WadlConstants.PARAM_QNAME.getName())
			.append("' and namespace-uri()='").append(WadlConstants.PARAM_QNAME.getNamespaceURI()).append("']")
			.toString();
		// A template name already declared by a resource-level param is skipped here because the
		// next loop adds that param itself; without this check the name would appear twice.
		for (String name : computeUrlFragmentParameters(method.getUrl())) {
			if (methodDef.getParent().selectSingleNode(xpath + "[@name='" + name + "']") == null) {
				tempParameters.add(new WadlParameter(name, ParameterStyle.TEMPLATE, schemas));
			}
		}
		for (Iterator<?> j = methodDef.getParent().elementIterator(WadlConstants.PARAM_QNAME); j.hasNext();) {
			tempParameters.add(new WadlParameter((Element)j.next(), schemas));
		}
		Element requestDef = methodDef.element(WadlConstants.REQUEST_QNAME);
		if (requestDef != null) {
			for (Iterator<?> j = requestDef.elementIterator(WadlConstants.PARAM_QNAME); j.hasNext();) {
				tempParameters.add(new WadlParameter((Element)j.next(), schemas));
			}
		}
		// When the HTTP method allows no request body, the representation list and the media-type
		// map stay empty even if the WADL declares representations.
		if (requestDef != null && method.getMethod().allowRequestBody()) {
			for (Iterator<?> j = requestDef.elementIterator(WadlConstants.REPRESENTATION_QNAME); j.hasNext();) {
				WadlRepresentation representation = new WadlRepresentation((Element)j.next(), schemas, parameterCache);
				tempRepresentations.add(representation);
				// Keys are the lower-cased media types, so a later representation with the same
				// media type replaces the earlier one in the map while both stay in the list.
				tempRepresentationsByMediaType.put(representation.getMediaType(), representation);
			}
		}
		this.parameters = Collections.unmodifiableList(tempParameters);
		this.representations = Collections.unmodifiableList(tempRepresentations);
		this.representationsByMediaType = Collections.unmodifiableMap(tempRepresentationsByMediaType);
	}

	@Override
	public List<WadlParameter> getParameters() {
		return this.parameters;
	}

	public List<WadlRepresentation> getRepresentations() {
		return this.representations;
	}

	public WadlRepresentation getRepresentationByContentType(ContentType contentType) {
		// An exact media-type match is tried first; the wildcard scan below runs only on a miss.
		WadlRepresentation representation = this.representationsByMediaType.get(contentType.mediaType);
		if (representation == null) {
			for (Map.Entry<String, WadlRepresentation> representationEntry: this.representationsByMediaType.entrySet()) {
				String mediaType = representationEntry.getKey();
				if (mediaType.endsWith("/*") && (mediaType.equals("*/*") || contentType.mediaType.startsWith(StringUtils.remove(mediaType, "*")))) {
					representation = representationEntry.getValue();
					break;
				}
			}
		}
		return representation;
	}

	private static List<String> computeUrlFragmentParameters(String url) {
		List<String> tokens = new ArrayList<>();
		// Group 1 of each match becomes one template parameter name, in URL order; duplicates are
		// kept.
		Matcher matcher = WadlConstants.WILDCARD_MATCHER.matcher(url);
		while (matcher.find()) {
			tokens.add(matcher.group(1));
		}
		return tokens;
	}

	/**
	 * Builds up to three bracketed, comma-joined groups: header names, then names of non-template
	 * params, then non-blank representation names. Each group is sorted and de-duplicated by a
	 * TreeSet, and an empty group is left out. For example, header "Auth", query params "q" and
	 * "a", and element "Order" give "[Auth][a,q][Order]". Returns null when all three groups are
	 * empty.
	 */
	String computeSignature() {
		Set<String> headerNames = new TreeSet<>();
		Set<String> paramNames = new TreeSet<>();
		Set<String> representationNames = new TreeSet<>();
		for (WadlParameter param: this.parameters) {
			if (ParameterStyle.HEADER == param.getStyle()) {
				headerNames.add(param.getName());
			}
			else if (ParameterStyle.TEMPLATE == param.getStyle()) {
				// URL fragment; skip
			}
			else {
				paramNames.add(param.getName());
			}
		}
		for (WadlRepresentation representation: this.representations) {
			String name = representation.getName();
			if (!StringUtils.isBlank(name)) {
				representationNames.add(name);
			}
		}
		StringBuilder sb = new StringBuilder();
		if (!headerNames.isEmpty()) {
			sb.append('[').append(StringUtils.join(headerNames, ",")).append(']');
		}
		if (!paramNames.isEmpty()) {
			sb.append('[').append(StringUtils.join(paramNames, ",")).append(']');
		}
		if (!representationNames.isEmpty()) {
			sb.append('[').append(StringUtils.join(representationNames, ",")).append(']');
		}
		if (sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}
}
