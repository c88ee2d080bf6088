/*
 * Provides static helpers for WADL documents. loadSchemas reads the grammars element into a schema
 * collection: it first fetches each included schema by location, then parses each inline
 * xsd:schema after converting it with toW3cDom. resolveVariables walks the whole document and
 * substitutes placeholders in text and attribute values in place. Failures while loading schemas
 * are reported as WebServiceException.
 */
package com.cyderex.ws.wadl;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.ws.WebServiceException;
import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.resources.URIs;
import com.cyderex.xsd.resources.XsdURIResolver;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.xml.sax.InputSource;

public class WadlDocuments {

    private WadlDocuments() {

    }

    /**
     * Reads nothing when the root has no grammars element in the WADL namespace.
     */
    protected static void loadSchemas(Document wadl, String baseUri, XmlSchemaCollection schemas)
            throws WebServiceException {
        try {
            Element grammars = wadl.getRootElement().element(WadlConstants.GRAMMARS_QNAME);
            if (grammars == null) {
                return;
            }
            baseUri = StringUtils.removeEnd(baseUri, "/");
            // Reduces the document location to its directory: "base/api/app.wadl" becomes
            // "base/api". A trailing slash is dropped first, so "base/api/" becomes "base".
            baseUri = StringUtils.substringBeforeLast(baseUri, "/");

            IResourceLocator resourceLocator = null;
            // The locator is taken only from an XsdURIResolver; with any other resolver, includes
            // are fetched with a null locator.
            if (schemas.getSchemaResolver() instanceof XsdURIResolver) {
                resourceLocator = ((XsdURIResolver) schemas.getSchemaResolver()).getSchemaResolver();
            }
            // Read the included schemas first, resolving relative locations against the base URI
            // and skipping the URIs already loaded.
            Set<URI> loadedUris = new HashSet<URI>();
            for (Iterator i = grammars.elementIterator(WadlConstants.INCLUDE_QNAME); i.hasNext();) {
                Element reference = (Element) i.next();
                // href is used when present, and schemaLocation when href is missing or empty; an
                // include with neither is skipped.
                String location = StringUtils.defaultIfEmpty(reference.valueOf("@href"),
                        reference.valueOf("@schemaLocation"));
                if (StringUtils.isBlank(location)) {
                    continue;
                }
                // A relative location such as "types.xsd" becomes "base/api/types.xsd"; locations
                // containing "://" or starting with "/" are kept as given.
                if (location.indexOf("://") == -1 && !location.startsWith("/")) {
                    location = baseUri + "/" + location;
                }

                URI uri = new URI(location).normalize();
                // Normalized URIs are compared, so "base/api/x/../types.xsd" and
                // "base/api/types.xsd" are read only once.
                if (loadedUris.contains(uri)) {
                    continue;
                }
                loadedUris.add(uri);

                InputStream inputStream = null;
                try {
                    inputStream = getInputStream(uri, resourceLocator);

                    StreamSource streamSource = new StreamSource();
                    streamSource.setSystemId(uri.toString());
                    streamSource.setInputStream(inputStream);
                    schemas.read(streamSource, null);

                    // Records the source URI of every schema now in the collection, including any
                    // that the read added for imports, so a later include of the same file is
                    // skipped.
                    for (XmlSchema xmlSchema : schemas.getXmlSchemas()) {
                        if (xmlSchema.getSourceURI() != null) {
                            loadedUris.add(new URI(xmlSchema.getSourceURI()).normalize());
                        }
                    }
                } catch (Exception e) {
                    throw new WebServiceException(
                            "Unable to read XML schema located at '" + uri + "'",
                            e);
                } finally {
                    // The stream is closed on success and on failure; a read error is rethrown
                    // with the URI in its message.
                    IOUtils.closeQuietly(inputStream);
                }
            }
            for (Iterator i = grammars.elementIterator(WadlConstants.SCHEMA_QNAME); i.hasNext();) {
                org.w3c.dom.Element schema = toW3cDom((Element) i.next());
                // Inline schemas are read after all includes, with the directory as the base for
                // their relative references.
                schemas.read(schema, baseUri);
            }
        } catch (Exception e) {
            throw new WebServiceException("Unable to load XML schemas", e);
        }
    }

    private static InputStream getInputStream(URI uri, IResourceLocator resourceLocator)
            throws URISyntaxException,
            Exception {
        // A scheme-less URI is first tried through the locator; if that gives a null stream, the
        // call falls through to URIs.getInputStream.
        if (StringUtils.isBlank(uri.getScheme()) && resourceLocator != null) {
            InputStream inputStream = resourceLocator.getResourceStream(uri.toString());
            if (inputStream != null) {
                return inputStream;
            }
        }
        return URIs.getInputStream(uri, resourceLocator);
    }

    public static org.w3c.dom.Element toW3cDom(Element element) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Serializes the dom4j element and reparses the text with a namespace-aware builder, so
        // the result is a separate W3C tree not tied to the dom4j document.
        org.w3c.dom.Document doc = builder.parse(new InputSource(new StringReader(element.asXML())));
        return doc.getDocumentElement();
    }

    public static void resolveVariables(Document wadl, Map<String, String> variables) {
        // Replaces ${name} placeholders with values from the map: "${host}/api" with host set to
        // "srv" becomes "srv/api", and names missing from the map stay as written.
        StrSubstitutor sub = new StrSubstitutor(variables);
        doResolveVariable(wadl.getRootElement(), sub);

    }

    private static void doResolveVariable(Element element, StrSubstitutor sub) {
        String text = element.getText();
        // Blank text is not rewritten, so whitespace-only text is left as it is.
        if (!StringUtils.isBlank(text)) {
            element.setText(sub.replace(text));
        }
        // attributes
        for (Iterator i = element.attributeIterator(); i.hasNext();) {
            Attribute attribute = (Attribute) i.next();
            // Every attribute is rewritten, then the method recurses into each child element, so
            // the whole tree is changed in place.
            attribute.setValue(sub.replace(attribute.getValue()));
        }
        // children
        for (Iterator i = element.elementIterator(); i.hasNext();) {
            Element child = (Element) i.next();
            doResolveVariable(child, sub);
        }
    }

}
