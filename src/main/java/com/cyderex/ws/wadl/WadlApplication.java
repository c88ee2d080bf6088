/*
 * Builds an in-memory model of a WADL document. The constructor first loads the grammars into a
 * new schema collection. It then creates a WadlResource for each resource element and indexes
 * resources by endpoint URL and by id, and their methods by id. The service/operation lookups and
 * the resource/method lookups read the same maps, and the resource list cannot be changed after
 * construction.
 */
package com.cyderex.ws.wadl;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.ws.WebServiceException;
import com.cyderex.ws.WebServicesDescription;
import com.cyderex.xsd.XmlSchemaCollectionFactory;
import com.cyderex.xsd.resources.IResourceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class WadlApplication implements WebServicesDescription {

    private final Document wadl;

    private final List<WadlResource> resources;

    private final XmlSchemaCollection schemas;

    /**
     * Starts empty and is handed to package code through getParameterCache; nothing in this class
     * fills it.
     */
    private final Map<String, List<BodyParameter>> parameterCache;

    private final Map<String, WadlResource> resourcesByEndpointUrl;

    private final Map<String, WadlResource> resourcesById;

    private final Map<String, WadlMethod> methodsById;

    public WadlApplication(Document wadl, String location, IResourceLocator resourceLocator)
            throws WebServiceException {
        this.resourcesByEndpointUrl = new HashMap<String, WadlResource>();
        this.resourcesById = new HashMap<String, WadlResource>();
        this.methodsById = new HashMap<String, WadlMethod>();
        this.wadl = wadl;
        this.schemas = XmlSchemaCollectionFactory.create(resourceLocator);
        // Schemas are loaded before the resource loop, so the collection returned by getSchemas is
        // already filled when each WadlResource receives this application.
        WadlDocuments.loadSchemas(wadl, location, this.schemas);
        // Created before the loop so that it already exists when resources are constructed from
        // this partly built object.
        this.parameterCache = new HashMap<String, List<BodyParameter>>();
        List<WadlResource> tempResources = new ArrayList<WadlResource>();
        // The XPath matches by local name only, so resource elements at any depth under a
        // resources child of the root are found whatever namespace they use.
        for (Iterator i = wadl.getRootElement().selectNodes(WadlConstants.RESOURCES_XPATH).iterator(); i.hasNext();) {
            WadlResource wadlResource = new WadlResource((Element) i.next(), this);
            // Because these are plain puts, a later resource with the same endpoint URL or id
            // replaces the earlier one in the maps while the list keeps both; duplicate method ids
            // behave the same way.
            this.resourcesByEndpointUrl.put(wadlResource.getEndpointUrl(), wadlResource);
            this.resourcesById.put(wadlResource.getId(), wadlResource);
            tempResources.add(wadlResource);
            // register methods by identifier
            Iterator<WadlMethod> methods = wadlResource.getOperations().iterator();
            while (methods.hasNext()) {
                WadlMethod method = methods.next();
                this.methodsById.put(method.getId(), method);
            }
        }
        this.resources = Collections.unmodifiableList(tempResources);
    }

    public Document getWadl() {
        return wadl;
    }

    public XmlSchemaCollection getSchemas() {
        return schemas;
    }

    Map<String, List<BodyParameter>> getParameterCache() {
        return parameterCache;
    }

    @Override
    public List<WadlResource> getServices() {
        return resources;
    }

    @Override
    public WadlResource getServiceById(String id) {
        return resourcesById.get(id);
    }

    @Override
    public WadlResource getServiceByEndpointURL(String url) {
        return resourcesByEndpointUrl.get(url);
    }

    @Override
    public WadlMethod getOperationById(String id) {
        return methodsById.get(id);
    }

    public List<WadlResource> getResources() {
        return resources;
    }

    public WadlResource getResourceById(String id) {
        return resourcesById.get(id);
    }

    public WadlResource getResourceByEndpointURL(String url) {
        return resourcesByEndpointUrl.get(url);
    }

    public WadlMethod getMethodById(String id) {
        return methodsById.get(id);
    }

}
