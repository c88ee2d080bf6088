/*
 * Models one method element of a WADL resource. The constructor reads the HTTP method name, builds
 * the request and response from the same element, and then derives an id. The id is the resource
 * id followed by the element's id attribute or by the method name; a request signature is added
 * when another method on the same resource has that name. Most accessors delegate to the owning
 * resource, whose endpoint URL also decides isSecure.
 */
package com.cyderex.ws.wadl;

import com.cyderex.ws.WebServiceException;
import com.cyderex.ws.WebServiceOperation;
import com.cyderex.ws.rest.Method;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class WadlMethod implements WebServiceOperation {

    private final WadlApplication application;

    private final WadlResource resource;

    private final String id;

    private final Method method;

    private final WadlRequest request;

    private final WadlResponse response;

    public WadlMethod(Element methodDef, WadlResource resource) throws WebServiceException {
        this.resource = resource;
        this.application = resource.getDescription();
        this.method = Method.valueOf(methodDef.valueOf("@name"));
        try {
            // The request and response receive this object before id is assigned, so getId returns
            // null to them while they are being built.
            this.request = new WadlRequest(methodDef, this);
        } catch (Throwable e) {
            // Any Throwable, errors included, is wrapped with a label such as "users[GET]" that
            // names the resource id and the method.
            throw new WebServiceException("Unable to compute inputs for method '" + resource.getId() + "[" + this.method
                    + "]'", e);
        }
        try {
            this.response = new WadlResponse(methodDef, this);
        } catch (Throwable e) {
            throw new WebServiceException("Unable to compute outputs for method '" + resource.getId() + "[" + this.method
                    + "]'", e);
        }
        // Computed last because a generated id may include the request signature.
        this.id = computeId(resource, methodDef, this.request);
    }

    @Override
    public WadlApplication getDescription() {
        return application;
    }

    @Override
    public WadlResource getService() {
        return resource;
    }

    public WadlResource getResource() {
        return resource;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return method.name();
    }

    public Method getMethod() {
        return method;
    }

    public String getUrl() {
        return resource.getEndpointUrl();
    }

    @Override
    public boolean isSecure() {
        return resource.getEndpointUrl().startsWith(WadlConstants.SECURE_PROTOCOL_PREFIX);
    }

    @Override
    public WadlRequest getInputMessage() {
        return request;
    }

    @Override
    public WadlResponse getOutputMessage() {
        return response;
    }

    public WadlRequest getRequest() {
        return request;
    }

    public WadlResponse getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return getId();
    }

    private static String computeId(WadlResource resource, Element methodDef, WadlRequest request) {
        // An explicit id gives "users/getUser" for resource "users" and id "getUser".
        String id = methodDef.attributeValue("id");
        if (StringUtils.isBlank(id)) {
            Method method = Method.valueOf(methodDef.valueOf("@name"));
            StringBuilder sb = new StringBuilder();
            sb.append(resource.getId()).append("/");
            sb.append(method.name());
            // Without this, two unnamed GET methods on "users" would both be "users/GET"; the
            // signature tells them apart, and a blank signature adds nothing.
            if (isSignatureRequired(methodDef.getParent(), methodDef)) {
                String requestSignature = request.computeSignature();
                if (!StringUtils.isBlank(requestSignature)) {
                    sb.append(requestSignature);
                }
            }
            return sb.toString();
        }
        return resource.getId() + '/' + id;
    }

    private static boolean isSignatureRequired(Element resource, Element methodDef) {
        if (resource == null) {
            return false;
        }
        String name = methodDef.valueOf("@name");
        // Compares every other method child by name; the identity check skips the element itself.
        for (Iterator i = resource.elementIterator(WadlConstants.METHOD_QNAME); i.hasNext();) {
            Element candidate = (Element) i.next();
            if (candidate == methodDef) {
                continue;
            }
            String href = candidate.valueOf("@href");
            if (!StringUtils.isBlank(href)) {
                // A method given by reference, such as href "#findUser", is looked up by id among
                // the direct children of the document root in the WADL namespace; if nothing is
                // found, the candidate is ignored.
                candidate = (Element) resource.getDocument().getRootElement().selectSingleNode(
                        "*[local-name()='" + WadlConstants.METHOD_QNAME.getName() + "' and namespace-uri()='"
                                + WadlConstants.METHOD_QNAME.getNamespaceURI() + "']"
                                + "[@id='" + StringUtils.removeStart(href, "#") + "']");
            }

            if (candidate != null && name.equals(candidate.valueOf("@name"))) {
                return true;
            }
        }
        return false;
    }

}
