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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * Java representation of the WADL {@code &lt;response&gt;} element,
 * suitably enhanced.
 * <p>
 * <b>See also</b> <a href="https://www.w3.org/Submission/wadl/#response">WADL specification</a>
 */
public class WadlResponse implements WebServiceMessage {

	private final List<WadlParameter> parameters;

	private final List<WadlRepresentation> representations;

	private final Map<String, WadlRepresentation> representationsByMediaType;

	private final int status;

	WadlResponse(Element methodDef, WadlMethod method) throws WebServiceException {
		List<WadlParameter> tempParameters = new ArrayList<>();
		List<WadlRepresentation> tempRepresentations = new ArrayList<>();
		Map<String, WadlRepresentation> tempRepresentationsByMediaType = new LinkedHashMap<>();
		// The status defaults to 200 when there is no response element, and also when the status
		// attribute is absent or not an integer.
		int tempStatus = 200;
		Element responseDef = methodDef.element(WadlConstants.RESPONSE_QNAME);
		if (responseDef != null) {
			// Only the first response element is read. Any further responses, and therefore other
			// status codes, are not represented.
			tempStatus = NumberUtils.toInt(responseDef.valueOf("@status"), 200);
			XmlSchemaCollection schemas = method.getDescription().getSchemas();
			Map<String, List<BodyParameter>> parameterCache = method.getDescription().getParameterCache();
			// Response params come only from the response element itself. Resource-level and
			// template params belong to the request side.
			for (Iterator<?> j = responseDef.elementIterator(WadlConstants.PARAM_QNAME); j.hasNext();) {
				tempParameters.add(new WadlParameter((Element)j.next(), schemas));
			}
			for (Iterator<?> j = responseDef.elementIterator(WadlConstants.REPRESENTATION_QNAME); j.hasNext();) {
				WadlRepresentation representation = new WadlRepresentation((Element)j.next(), schemas, parameterCache);
				tempRepresentations.add(representation);
				// The later representation overrides an earlier one with the same media type in
				// the lookup map, while both stay in the list.
				tempRepresentationsByMediaType.put(representation.getMediaType(), representation);
			}
		}
		this.parameters = Collections.unmodifiableList(tempParameters);
		this.representations = Collections.unmodifiableList(tempRepresentations);
		this.representationsByMediaType = Collections.unmodifiableMap(tempRepresentationsByMediaType);
		this.status = tempStatus;
	}

	@Override
	public List<WadlParameter> getParameters() {
		return this.parameters;
	}

	public List<WadlRepresentation> getRepresentations() {
		return this.representations;
	}

	public WadlRepresentation getRepresentationByContentType(ContentType contentType) {
		WadlRepresentation representation = this.representationsByMediaType.get(contentType.mediaType);
		if (representation == null) {
			for (Map.Entry<String, WadlRepresentation> representationEntry: this.representationsByMediaType.entrySet()) {
				String mediaType = representationEntry.getKey();
				// This is the same wildcard prefix fallback as on the request side. When more than
				// one wildcard matches, the first declared one wins.
				if (mediaType.endsWith("/*") && (mediaType.equals("*/*") || contentType.mediaType.startsWith(StringUtils.remove(mediaType, "*")))) {
					representation = representationEntry.getValue();
					break;
				}
			}
		}
		return representation;
	}

	/**
	 * Gets the status code of this response object, as read from the
	 * {@code status} attribute of the WADL response element; defaults to 200
	 * when missing or not a number.
	 * 
	 * @return the status code of this response.
	 */
	public int getStatus() {
		return this.status;
	}
}
