package com.cyderex.ws.wadl;

import com.cyderex.ws.WebService;
import com.cyderex.ws.WebServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Java representation of a WADL <a href="https://www.w3.org/Submission/wadl/#resource">&lt;resource&gt;</a> element.
 */
public class WadlResource implements WebService {

	private final WadlApplication application;

	private final String id;

	private final String endpointUrl;

	private final List<WadlMethod> methods;

	/**
	 * Default constructor.
	 * 
	 * @param resourceDef The actual WADL resource model, as a dom4j {@link Element}.
	 * @param application The WADL application this resource node belongs to.
	 * @throws WebServiceException in case of unexpected exceptions.
	 */
	WadlResource(Element resourceDef, WadlApplication application) throws WebServiceException {
		this.application = application;
		this.id = computeId(resourceDef);
		this.endpointUrl = computeEndpointURL(resourceDef);
		List<WadlMethod> tempMethods = new ArrayList<>();
		for (Iterator<?> j = resourceDef.elementIterator(WadlConstants.METHOD_QNAME); j.hasNext();) {
			Element methodDef = (Element)j.next();
			// A method with an href is a reference. The method with the matching id is looked up
			// anywhere among the root's direct children, and its definition replaces the
			// reference.
			String href = methodDef.valueOf("@href");
			if (!StringUtils.isBlank(href)) {
				String xpath = new StringBuilder()
					.append("*[local-name()='").append(WadlConstants.METHOD_QNAME.getName())
					.append("' and namespace-uri()='").append(WadlConstants.METHOD_QNAME.getNamespaceURI()).append("']")
					.append("[@id='").append(StringUtils.removeStart(href, "#")).append("']")
					.toString();
				methodDef = (Element)resourceDef.getDocument().getRootElement().selectSingleNode(xpath);
				if (methodDef == null) {
					throw new WebServiceException("Missing method definition " + href);
				}
			}
			WadlMethod method = new WadlMethod(methodDef, this);
			tempMethods.add(method);
		}
		this.methods = Collections.unmodifiableList(tempMethods);
	}

	@Override
	public WadlApplication getDescription() {
		return this.application;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return getEndpointUrl();
	}

	/**
	 * Gets the endpoint URL, computed by joining the {@code base} attribute of the container {@code resources}
	 * element with the {@code path} attributes of the {@code resource} elements, stripped of their leading and
	 * trailing slashes.
	 * 
	 * @return the computed <em>endpoint URL</em>.
	 */
	public String getEndpointUrl() {
		return this.endpointUrl;
	}

	@Override
	public List<WadlMethod> getOperations() {
		return this.methods;
	}

	public List<WadlMethod> getMethods() {
		return this.methods;
	}

	/**
	 * If the resource has no id, one is built by walking up through ancestor resources and joining
	 * their trimmed paths. The walk stops at the first ancestor with an id, which becomes the
	 * prefix, or at resources, whose base becomes the prefix.
	 */
	private static String computeId(Element resource) {
		String id = resource.valueOf("@id");
		if (StringUtils.isBlank(id)) {
			List<String> path = new ArrayList<>();
			Element element = resource;
			// Every branch either moves to the parent or breaks. An element named neither
			// "resource" nor "resources" would never advance this loop.
			while (element != null) {
				if ("resource".equals(element.getName())) {
					String elementId = element.valueOf("@id");
					if (StringUtils.isBlank(elementId)) {
						String pathSegment = element.valueOf("@path");
						pathSegment = StringUtils.removeEnd(pathSegment, "/");
						pathSegment = StringUtils.removeStart(pathSegment, "/");
						if (!StringUtils.isBlank(pathSegment)) {
							path.add(0, pathSegment);
						}
						element = element.getParent();
						continue;
					}
					path.add(0, elementId);
					break;
				}
				if ("resources".equals(element.getName())) {
					path.add(0, element.valueOf("@base"));
					break;
				}
			}
			id = StringUtils.join(path, "/");
		}
		return id;
	}

	private static String computeEndpointURL(Element resource) {
		List<String> path = new ArrayList<>();
		Element element = resource;
		// The loop assumes a resources ancestor exists. Otherwise element ends up null and reading
		// @base fails.
		while ((element != null) && !element.getName().equals("resources")) {
			String pathPart = element.valueOf("@path");
			pathPart = StringUtils.removeEnd(pathPart, "/");
			pathPart = StringUtils.removeStart(pathPart, "/");
			if (!StringUtils.isBlank(pathPart)) {
				path.add(0, pathPart);
			}
			element = element.getParent();
		}
		String base = element.valueOf("@base");
		base = StringUtils.removeEnd(base, "/");
		path.add(0, base);
		return StringUtils.join(path, "/");
	}
}
